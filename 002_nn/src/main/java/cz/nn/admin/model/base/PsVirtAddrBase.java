package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of ps_virt_addr: a virtual port address.
 */
@Getter
@Setter
@ToString
public class PsVirtAddrBase {

    /**
     * Database identifier, the port's virtual address
     */
    @Id(type = IdType.IDENTITY)
    protected Integer virtaddr;
    /**
     * Port name
     */
    protected String name;
    /**
     * Protocol stack id
     */
    protected Integer stackid;
}
