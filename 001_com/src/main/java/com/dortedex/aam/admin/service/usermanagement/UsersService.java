/*
 * Declares the user operations of the admin service. They cover account search with domain, query,
 * hideExisting and roleId parameters, listing and fetching users, and adding, updating and
 * deleting them singly or by a list of ids.
 */
package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.api.json.UserUpdateJson;
import com.dortedex.aam.admin.api.json.UsersAddJson;

import java.util.List;

public interface UsersService {

    List<UserJson> getAllUsers(boolean domain, String query, boolean hideExisting, Integer roleId);

    List<UserJson> getAAMUsers();

    UserJson getUserInfo(Integer id);

    void addUsers(UsersAddJson usersAddJson);

    UserJson updateUser(Integer id, UserUpdateJson userUpdateJson);

    void deleteUser(Integer id);

    void deleteUsers(List<Integer> ids);
}
