/*
 * Stores role permissions through a Relation of SecRolePermissions on the shared DSConf;
 * SecRolesDaoImpl calls it for each permission of a new role.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class SecRolePermissionsDaoImpl implements SecRolePermissionsDao {

    private final DSConf dsConf;

    private final Relation<SecRolePermissions> relation = new Relation<>(SecRolePermissions.class);

    public SecRolePermissionsDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(SecRolePermissions secRolePermissions) {
        // The permission's roleid must already be set, as createRoleWithPermissions sets it.
        relation.save(dsConf, secRolePermissions);
    }
}
