/*
 * Declares the role queries of the security layer, from plain listings to reading a role with its
 * permissions and creating a role together with its permissions.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRoles;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Roles. Only getRoleWithPermissions loads the roles' permissions.
 */
public interface SecRolesDao {

    /**
     * Every role, ordered by id.
     */
    List<SecRoles> getAllRoles();

    /**
     * Roles whose web flag is true, the ones the web UI manages.
     */
    List<SecRoles> getAllWebRoles();

    /**
     * @throws cz.nn.nnmapper.exception.NoRecordException when no role has this id
     */
    SecRoles getRoleWithPermissions(Integer id);

    Optional<SecRoles> findById(Integer id);

    /**
     * Roles with these ids, ordered by id; ids that no role has are skipped, and an empty
     * collection gives an empty list.
     */
    List<SecRoles> listByIds(Collection<Integer> ids);

    /**
     * Inserts the role, which then holds its new id, and each of its permissions for it.
     */
    void createRoleWithPermissions(SecRoles role);
}
