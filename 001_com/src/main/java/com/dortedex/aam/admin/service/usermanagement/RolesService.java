/*
 * Declares listing all roles, reading one role's details by id, and removing a member described by
 * RoleRemoveMemberJson from the role with that id.
 */
package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.RoleInfoJson;
import com.dortedex.aam.admin.api.json.RoleRemoveMemberJson;

import cz.nn.common.spring.web.security.json.RoleJson;

import java.util.List;

/**
 * Roles and their members.
 */
public interface RolesService {

    List<RoleJson> listRoles();

    RoleInfoJson getRoleInfo(Integer id);

    void removeMember(Integer id, RoleRemoveMemberJson roleRemoveMemberJson);
}
