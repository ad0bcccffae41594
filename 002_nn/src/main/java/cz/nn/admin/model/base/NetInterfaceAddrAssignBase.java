package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_addr_assign: the address that a node uses for an address type.
 */
@Getter
@Setter
@ToString
public class NetInterfaceAddrAssignBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Node (db_itf_instances)
     */
    protected Integer nodeid;
    /**
     * Assigned address (net_interface_addr)
     */
    protected Integer addrid;
    /**
     * Address type (net_interface_addr_type)
     */
    protected Integer addrtypeid;
}
