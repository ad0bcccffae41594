/*
 * Maps one digest realm row, which the DAOs find either by its realm name or by its owner type and
 * id.
 */
package cz.nn.common.spring.web.security.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Table SecDigestRealms: a realm of HTTP/SIP digest authentication, owned by ownerType
 * (SecERealmOwnerType code: 0 main, 0x00110000 SIP stack port) and ownerId. The same table as
 * cz.nn.admin.model.sub.SecDigestRealms.
 */
@Getter
@Setter
@ToString
public class SecDigestRealms {

    @Id(type = IdType.IDENTITY)
    private Integer id;

    /**
     * The name that SecDigestRealmsDao.getByName matches against.
     */
    private String realm;

    private Integer ownerId;

    private Integer ownerType;
}
