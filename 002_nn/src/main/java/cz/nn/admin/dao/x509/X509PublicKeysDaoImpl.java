/*
 * Loads a stored public key by id through one mapper relation; the class is read-only.
 */
package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509PublicKeys;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Public keys read through the mapper.
 */
@Component
@RequiredArgsConstructor
public class X509PublicKeysDaoImpl implements X509PublicKeysDao {

    private final DSConf dsConf;

    private final Relation<X509PublicKeys> relation = new Relation<>(X509PublicKeys.class);

    @Override
    public X509PublicKeys get(Integer id) {
        // A missing id surfaces as the NoRecordException named in the interface; nothing is cached
        // between calls.
        return relation.loadOneById(dsConf, id);
    }
}
