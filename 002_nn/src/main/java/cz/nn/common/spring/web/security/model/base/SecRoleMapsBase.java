/*
 * Maps the columns of one role map row for the nnmapper Relations that read and write role maps.
 */
package cz.nn.common.spring.web.security.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of the table SecRoleMaps: role roleid is granted to the user or group srcid, srctype
 * telling which (SecESourceType: 0 group, 1 user).
 */
@Getter
@Setter
@ToString
public class SecRoleMapsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer roleid;

    protected Integer srcid;

    protected Integer srctype;

    /**
     * UserManageDaoImpl writes 0 here for every map it creates.
     */
    protected Integer objtype;

    protected LocalDateTime created;
}
