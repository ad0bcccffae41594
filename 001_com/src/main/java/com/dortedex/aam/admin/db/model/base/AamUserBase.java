/*
 * Bean of the aam_user columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_user: a user of the admin application (a local or domain account, named by its
 * SID), with its login in sec_users (secuserid).
 */
@Getter
@Setter
@ToString
public class AamUserBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Links to the sec_users row that holds the login and its password hash.
     */
    protected Integer secuserid;

    protected String username;

    protected String fullname;

    protected String sid;

    /**
     * Primitive, so it reads false on a new object, which means a local account.
     */
    protected boolean isdomain;

    protected String comment;
}
