/*
 * A row of the sec_role_maps table, with the columns its base class maps and the SecRoles row
 * whose id equals its roleid.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.common.spring.web.security.model.base.SecRoleMapsBase;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SecRoleMaps extends SecRoleMapsBase {

    @Assoc(fkHere = "roleid=id")
    private SecRoles secRole;
}
