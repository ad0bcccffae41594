/*
 * Maps to the sec_users table through EntityMeta, where camelCase fields become snake-case
 * columns, for example ownerType becomes owner_type. secRoleMaps is filled by a join on
 * sec_role_maps rows whose srcid equals this user's id.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Table SecUsers as the security layer sees it: the same table as the server's
 * com.dortedex.aam.admin.db.model.sub.SecUsers, with the user's role maps (srctype 1, user).
 * ownerType is a SecEUserOwnerType code, ownerId the id of the owning row of that type.
 */
@Getter
@Setter
@ToString
public class SecUsers {

    @Id(type = IdType.IDENTITY)
    private Integer id;

    private String login;

    private String name;

    private Integer ownerType;

    private Integer ownerId;

    private String bcrypthash;

    private Integer defaultroleid;

    private String email;

    private String externalid;

    private String language;

    /**
     * This field is primitive, so Column.set skips a NULL column and the field stays false on a
     * freshly created instance.
     */
    private boolean verified;

    /**
     * This field has no initializer, so it stays null until a join fills it, unlike the permission
     * list of SecRoles.
     */
    @Assoc(fkThere = "srcid")
    private List<SecRoleMaps> secRoleMaps;
}
