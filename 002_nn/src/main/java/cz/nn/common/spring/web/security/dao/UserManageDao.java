/*
 * Declares the user maintenance queries: bringing a user's role maps in line with a set of role
 * names, reading and saving per-realm digest hashes, and finding the SIP stack port and realms
 * tied to a user.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;

import java.util.List;
import java.util.Set;

/**
 * Users' roles and digest hashes.
 */
public interface UserManageDao {

    /**
     * Saves the user and gives it exactly the roles with these names: missing role maps are
     * created, maps of other roles removed. Names that no role has are skipped.
     */
    void updateUser(SecUsers user, Set<String> roleNames);

    /**
     * The stored hash of the user in the realm, or a new unsaved one for them.
     */
    SecUsersDigestHash getDigestHashRecord(Integer userId, Integer realmId);

    /**
     * Stores the record, including a new one from getDigestHashRecord.
     */
    void saveDigestHash(SecUsersDigestHash hash);

    /**
     * The user's hashes in every realm.
     */
    List<SecUsersDigestHash> getDigestHashForUser(Integer userId);

    /**
     * The SIP stack port of a SIP stack user's sec user, null for other users.
     */
    Integer getPortForUser(Integer userId);

    /**
     * The realms owned by the SIP stack port, as a list the caller may extend.
     */
    List<SecDigestRealms> getDigestRealmsForPort(Integer portId);

    SecDigestRealms getRealm(Integer realmId);
}
