package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;

/**
 * Permissions of roles.
 */
public interface SecRolePermissionsDao {

    /**
     * Inserts a new permission (id null) or updates a stored one.
     */
    void save(SecRolePermissions secRolePermissions);
}
