package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUserBase;

import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_user with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamUser extends AamUserBase {

    /**
     * The login with its role maps (the common security layer's model of sec_users).
     */
    @Assoc(fkHere = "secuserid")
    private SecUsers secUser;
}
