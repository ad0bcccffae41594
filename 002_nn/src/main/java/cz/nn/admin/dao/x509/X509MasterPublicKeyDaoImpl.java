/*
 * Loads a master public key pointer row by id through one mapper relation; the class is read-only,
 * with no save or delete.
 */
package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509MasterPublicKey;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Master public key pointers read through the mapper.
 */
@Component
@RequiredArgsConstructor
public class X509MasterPublicKeyDaoImpl implements X509MasterPublicKeyDao {

    private final DSConf dsConf;

    private final Relation<X509MasterPublicKey> relation = new Relation<>(X509MasterPublicKey.class);

    @Override
    public X509MasterPublicKey get(Integer id) {
        // A missing id surfaces as the NoRecordException named in the interface; nothing is
        // cached, so each call queries again.
        return relation.loadOneById(dsConf, id);
    }
}
