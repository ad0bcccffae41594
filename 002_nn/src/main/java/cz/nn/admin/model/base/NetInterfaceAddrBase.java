package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface_addr: an IP address of a network interface.
 */
@Getter
@Setter
@ToString
public class NetInterfaceAddrBase {

    /**
     * Database identifier, taken from net_interface_addr_id_seq by the writer
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Node (db_itf_instances) the address belongs to
     */
    protected Integer nodeid;
    /**
     * Interface (net_interface) the address belongs to
     */
    protected Integer itfid;
    /**
     * IP address as text
     */
    protected String ipaddr;
    /**
     * IP version, 4 or 6
     */
    protected Integer ipversion;
}
