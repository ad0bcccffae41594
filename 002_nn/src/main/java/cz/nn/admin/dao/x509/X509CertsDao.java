/*
 * Declares loading, listing, saving and deleting stored certificates by id.
 */
package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509Certs;

import java.util.List;

/**
 * Stored certificates.
 */
public interface X509CertsDao {

    /**
     * Throws NoRecordException when no certificate has this id.
     */
    X509Certs get(Integer id);

    /**
     * All certificates, ordered by id.
     */
    List<X509Certs> getAll();

    void save(X509Certs x509Certs);

    /**
     * Deletes the certificate with this id.
     */
    void delete(Integer id);
}
