/*
 * Bean of the sec_users columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sec_users: a login, owned by what ownerType (a SecEUserOwnerType code) and ownerId
 * name (a web user, a site's API user, a SIP user, a message channel...). The same table as the
 * common layer's SecUsers.
 */
@Getter
@Setter
@ToString
public class SecUsersBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String login;

    protected String name;

    /**
     * Together with ownerId, identifies the record that owns this login; ownerId is read according
     * to this code.
     */
    protected Integer ownerType;

    protected Integer ownerId;

    /**
     * Left out of toString, so printing the object does not expose the hash.
     */
    @ToString.Exclude
    protected String bcrypthash;

    /**
     * The owner's default role.
     */
    protected Integer defaultroleid;

    protected String email;

    protected String externalid;

    protected String language;

    /**
     * Primitive, so it is false on a new object.
     */
    protected boolean verified;
}
