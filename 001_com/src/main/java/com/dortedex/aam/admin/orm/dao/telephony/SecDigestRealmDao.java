/*
 * Declares lookup of digest realms by name or numeric id, plus saving and deleting them by id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.admin.model.sub.SecDigestRealms;

import java.util.Optional;

public interface SecDigestRealmDao {
    Optional<SecDigestRealms> findRealmByName(String realm);

    SecDigestRealms load(int realmid);

    void saveRealm(SecDigestRealms secDigestRealms);

    void delete(Integer realmid);

}
