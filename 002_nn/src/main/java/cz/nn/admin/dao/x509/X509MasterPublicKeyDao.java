package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509MasterPublicKey;

/**
 * Pointers at the system's master public key.
 */
public interface X509MasterPublicKeyDao {

    /**
     * Throws NoRecordException when no row has this id.
     */
    X509MasterPublicKey get(Integer id);
}
