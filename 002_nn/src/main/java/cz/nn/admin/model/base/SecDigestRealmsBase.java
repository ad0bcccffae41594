package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sec_digest_realms: a digest authentication realm.
 */
@Getter
@Setter
@ToString
public class SecDigestRealmsBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Realm name
     */
    protected String realm;
    /**
     * Owner type code, see SecERealmOwnerType
     */
    protected Integer ownerType;
    /**
     * Owner id
     */
    protected Integer ownerId;
}
