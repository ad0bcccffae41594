/*
 * Declares how users are saved, deleted, found and listed, keyed by id, by username with a domain
 * flag, by sid, by role or by id set, plus cleanup of users left without a role.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUser;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface AamUserDao {
    void save(AamUser aamUser);

    AamUser getUser(Integer userId);

    Optional<AamUser> findUserByUsername(String username, boolean inDomain);

    /**
     * In the implementation the WithOrWithoutRoles finders fall back to a role-less lookup, so
     * they still find users the plain finders miss.
     */
    Optional<AamUser> findUserByIdWithOrWithoutRoles(Integer id);

    Optional<AamUser> findUserByUsernameWithOrWithoutRoles(String username, boolean inDomain);

    Optional<AamUser> findUserBySid(String sid);

    Optional<AamUser> findUserBySidWithOrWithoutRoles(String sid);

    List<AamUser> listAllWithRole();

    List<AamUser> listByDomain(boolean inDomain);

    void delete(Integer id);

    List<AamUser> listByRoleId(Integer id);

    List<AamUser> listByIds(Set<Integer> ids);

    List<AamUser> listByRoleIdAndDomain(Integer roleId, boolean inDomain);

    void clearUsersWithoutRole();

    List<AamUser> listAll();
}
