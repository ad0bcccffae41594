package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509PublicKeys;

/**
 * Stored public keys.
 */
public interface X509PublicKeysDao {

    /**
     * Throws NoRecordException when no key has this id.
     */
    X509PublicKeys get(Integer id);
}
