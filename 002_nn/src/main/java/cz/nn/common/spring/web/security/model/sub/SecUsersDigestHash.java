/*
 * Maps to the sec_users_digest_hash table. ApiUserServiceImpl joins it on userid, and through
 * realmid on sec_digest_realms, to fetch the hash that becomes a digest user's password.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Table SecUsersDigestHash: the digest hash (HA1, see EncryptUtils.getDigestHash) of user userid
 * in realm realmid; one row per user and realm.
 */
@Getter
@Setter
@ToString
public class SecUsersDigestHash {

    @Id(type = IdType.IDENTITY)
    private Integer id;

    private Integer userid;

    private Integer realmid;

    private String hash;
}
