package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_store_req_result: the engine's answer to a store request.
 */
@Getter
@Setter
@ToString
public class X509StoreReqResultBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Request (x509_store_req) answered
     */
    protected Integer reqId;
    /**
     * Result code, see X509EStoreResult
     */
    protected Integer result;
    /**
     * Stored certificate (x509_certs) when the result is OK
     */
    protected Integer certId;
}
