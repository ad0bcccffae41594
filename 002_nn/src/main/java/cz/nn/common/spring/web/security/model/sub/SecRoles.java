/*
 * Maps to the sec_roles table. secRolePermissions holds the sec_role_permissions rows whose roleid
 * equals this role's id. It starts as an empty list, so a role built or read without that join
 * still has a non-null list.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Table SecRoles: a named set of permissions. web marks the roles the web UI lists and edits.
 */
@Getter
@Setter
@ToString
public class SecRoles {

    @Id(type = IdType.IDENTITY)
    private Integer id;

    private String name;

    private Boolean web;

    private Boolean isdefault;

    @Assoc(fkThere = "roleid")
    private List<SecRolePermissions> secRolePermissions = new ArrayList<>();
}
