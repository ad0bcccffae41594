/*
 * Reads and writes roles through two Relations over SecRoles: a plain one for listings and
 * lookups, and one joined to SecRolePermissions for getRoleWithPermissions. Creating a role saves
 * the role first and then saves each permission through SecRolePermissionsDao, pointing it at the
 * new id.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SecRolesDaoImpl implements SecRolesDao {

    private final DSConf dsConf;

    private final SecRolePermissionsDao secRolePermissionsDao;

    /**
     * The alias sr is used by the where clauses below.
     */
    private final Relation<SecRoles> relation = new Relation<>(SecRoles.class).withAlias("sr");

    /**
     * Roles with their permissions; the alias srp must match the join in getRoleWithPermissions.
     */
    private final Relation<SecRoles> withPermissionsRelation = new Relation<>(SecRoles.class).withAlias("sr")
            .withJoins(new ToMany<>(SecRolePermissions.class).withAlias("srp"));

    public SecRolesDaoImpl(DSConf dsConf, SecRolePermissionsDao secRolePermissionsDao) {
        this.dsConf = dsConf;
        this.secRolePermissionsDao = secRolePermissionsDao;
    }

    @Override
    public List<SecRoles> getAllRoles() {
        return relation.selectMany(dsConf, "order by sr.id");
    }

    @Override
    public List<SecRoles> getAllWebRoles() {
        // Only roles with the web flag set, ordered by id like getAllRoles.
        return relation.selectMany(dsConf, "where sr.web = true order by sr.id");
    }

    @Override
    public SecRoles getRoleWithPermissions(Integer id) {
        // The left join still finds a role that has no permissions.
        return withPermissionsRelation.selectOne(dsConf,
                "left join sec_role_permissions srp on srp.roleid = sr.id where sr.id = :id", Map.of("id", id));
    }

    @Override
    public Optional<SecRoles> findById(Integer id) {
        return relation.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public List<SecRoles> listByIds(Collection<Integer> ids) {
        // An empty in () list is not valid SQL, so no query is sent for an empty collection.
        if (ids.isEmpty()) {
            return List.of();
        }
        return relation.selectMany(dsConf, "where sr.id in (:ids) order by sr.id", Map.of("ids", ids));
    }

    @Override
    public void createRoleWithPermissions(SecRoles role) {
        // Saving the role first gives it the id that each permission needs in roleid; with no
        // permissions only the role is inserted.
        relation.save(dsConf, role);
        for (SecRolePermissions permission : role.getSecRolePermissions()) {
            // Overwrites any roleid the permission already carried.
            permission.setRoleid(role.getId());
            secRolePermissionsDao.save(permission);
        }
    }
}
