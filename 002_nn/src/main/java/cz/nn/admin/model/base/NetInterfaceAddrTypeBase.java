package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_addr_type: a use of an address (streaming, paging, web).
 */
@Getter
@Setter
@ToString
public class NetInterfaceAddrTypeBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Display name
     */
    protected String name;
    /**
     * Implicit type
     */
    protected Boolean implicit;
    /**
     * Type code, see NetEInterfaceAddrType
     */
    protected Integer type;
}
