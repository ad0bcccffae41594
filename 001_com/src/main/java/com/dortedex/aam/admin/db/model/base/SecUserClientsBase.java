/*
 * Bean of the sec_user_clients columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sec_user_clients: credentials that the server presents to a remote party (e.g. a
 * SIP trunk's login); the password is stored encoded.
 */
@Getter
@Setter
@ToString
public class SecUserClientsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String login;

    /**
     * Left out of toString, so printing the object never shows the stored password.
     */
    @ToString.Exclude
    protected String password;
}
