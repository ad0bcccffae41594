/*
 * Role assignment persistence: list a role's assignments, save one, and delete one by id.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;

import java.util.List;

/**
 * Role assignments of users and groups (srctype and srcid name the user or group).
 */
public interface SecRoleMapsDao {
    List<SecRoleMaps> getByRole(Integer roleId);

    void save(SecRoleMaps secRoleMaps);

    void delete(Integer id);
}
