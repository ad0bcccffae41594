package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_store_req: a request to the engine to store uploaded certificate files.
 */
@Getter
@Setter
@ToString
public class X509StoreReqBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Name of the first uploaded file
     */
    protected String filename;
    /**
     * Content of the first uploaded file
     */
    @ToString.Exclude
    protected byte[] data;
    /**
     * Name of the second uploaded file, usually the private key, or null
     */
    protected String keyfilename;
    /**
     * Content of the second uploaded file, or null
     */
    @ToString.Exclude
    protected byte[] keydata;
    /**
     * Password of the files (PKCS#12 or encrypted key), or null
     */
    @ToString.Exclude
    protected String password;
    /**
     * When the request was made
     */
    protected LocalDateTime created;
}
