/*
 * Plain holder of one bind row; every code here is a raw Integer, and Lombok generates the
 * accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_pg_ann_bind: binds an announcement to an owner (ownertype a NetspkEAamPgAnnOwnerType
 * code) for one use (type a NetspkEAamPgAnnType code). A null pgannid switches the use off.
 */
@Getter
@Setter
@ToString
public class AamPgAnnBind {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer type;

    protected Integer pgannid;

    protected Integer ownertype;

    protected Integer ownerid;

    /**
     * A Boolean wrapper, so null is possible besides true and false.
     */
    protected Boolean enable;
}
