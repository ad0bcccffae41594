package cz.nn.admin.dao.x509;

import cz.nn.admin.model.sub.X509StoreReq;
import cz.nn.admin.model.sub.X509StoreReqResult;

import java.util.Optional;

/**
 * Certificate store requests to the engine and the engine's results.
 */
public interface X509StoreReqDao {

    /**
     * Inserts the request and sets its generated id.
     */
    void create(X509StoreReq x509StoreReq);

    /**
     * The engine's result for the request, once it has written one.
     */
    Optional<X509StoreReqResult> findResult(Integer reqId);

    /**
     * Deletes the request and its result.
     */
    void delete(Integer reqId);
}
