/*
 * Bean of the aam_group columns with Lombok accessors. AamGroup extends it with the linked
 * sec_groups row.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_group: a group of the admin application (a local or domain group, named by its
 * SID), with its roles held by the sec_groups row secgroupid. isdefault marks the built-in
 * administrators group.
 */
@Getter
@Setter
@ToString
public class AamGroupBase {

    /**
     * IDENTITY: assigned by the database on insert.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * The foreign key that AamGroup's secGroup association follows.
     */
    protected Integer secgroupid;

    protected String name;

    protected String comment;

    protected String sid;

    /**
     * Primitive, so it is never null, and a new object starts false. The same holds for isdefault.
     */
    protected boolean isdomain;

    protected boolean isdefault;
}
