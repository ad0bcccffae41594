/*
 * Reads and writes store requests and their results through two mapper relations over one shared
 * DSConf. create writes a request row, findResult polls the result table for it, and delete
 * removes both sides of a request.
 */
package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509StoreReq;
import cz.nn.admin.model.sub.X509StoreReqResult;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Store requests and results read and written through the mapper.
 */
@Component
@RequiredArgsConstructor
public class X509StoreReqDaoImpl implements X509StoreReqDao {

    private final DSConf dsConf;

    private final Relation<X509StoreReq> relation = new Relation<>(X509StoreReq.class).withNonInsertableNulls();

    private final Relation<X509StoreReqResult> resultRelation = new Relation<>(X509StoreReqResult.class);

    @Override
    public void create(X509StoreReq x509StoreReq) {
        relation.save(dsConf, x509StoreReq);
    }

    @Override
    public Optional<X509StoreReqResult> findResult(Integer reqId) {
        // If several result rows share the reqId, ordering by id makes the earliest one win; when
        // the engine has written none yet, the Optional is empty.
        return resultRelation.selectMany(dsConf, "where req_id = :reqId order by id", Map.of("reqId", reqId))
                .stream()
                .findFirst();
    }

    @Override
    public void delete(Integer reqId) {
        // Result rows refer to the request through reqId, so they go first and none outlives its
        // request.
        resultRelation.deleteManyByFields(dsConf, Map.of("reqId", reqId));
        relation.deleteManyByFields(dsConf, Map.of("id", reqId));
    }
}
