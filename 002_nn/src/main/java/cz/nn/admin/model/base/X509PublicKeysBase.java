package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_public_keys: a stored public key.
 */
@Getter
@Setter
@ToString
public class X509PublicKeysBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Key name
     */
    protected String name;
    /**
     * X.509 (SubjectPublicKeyInfo) DER encoded key
     */
    protected byte[] data;
}
