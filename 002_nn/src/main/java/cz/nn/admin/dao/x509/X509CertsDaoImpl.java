/*
 * Maps each certificate call onto one mapper relation: lookup by id, a list ordered by id, save,
 * and delete by id.
 */
package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509Certs;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Certificates read and written through the mapper.
 */
@Component
@RequiredArgsConstructor
public class X509CertsDaoImpl implements X509CertsDao {

    private final DSConf dsConf;

    private final Relation<X509Certs> relation = new Relation<>(X509Certs.class);

    @Override
    public X509Certs get(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public List<X509Certs> getAll() {
        // The SQL order clause provides the id ordering that the interface promises.
        return relation.selectMany(dsConf, "order by id");
    }

    @Override
    public void save(X509Certs x509Certs) {
        relation.save(dsConf, x509Certs);
    }

    @Override
    public void delete(Integer id) {
        // Deletes only the certificate row; this code touches no other table.
        relation.deleteOneById(dsConf, id);
    }
}
