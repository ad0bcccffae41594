package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_certs: a stored certificate with its private key, if any.
 */
@Getter
@Setter
@ToString
public class X509CertsBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Issuer certificate (x509_certs) when it is stored too
     */
    protected Integer parentid;
    /**
     * DER encoded certificate
     */
    @ToString.Exclude
    protected byte[] data;
    /**
     * PKCS#8 DER encoded private key, null when none was uploaded
     */
    @ToString.Exclude
    protected byte[] privatekey;
}
