package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of x509_master_public_key: points at the system's master public key.
 */
@Getter
@Setter
@ToString
public class X509MasterPublicKeyBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Public key (x509_public_keys)
     */
    protected Integer keyid;
}
