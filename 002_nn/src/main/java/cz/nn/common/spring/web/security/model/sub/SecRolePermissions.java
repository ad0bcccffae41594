/*
 * One row of the sec_role_permissions table. ApiUserServiceImpl reads the name of these rows as a
 * user's authorities and skips rows whose name is null.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Table SecRolePermissions: one permission of role roleid, as SecEPermission code (type) and
 * constant name (name).
 */
@Getter
@Setter
@ToString
public class SecRolePermissions {

    @Id(type = IdType.IDENTITY)
    private Integer id;

    private Integer roleid;

    private String name;

    private Integer type;
}
