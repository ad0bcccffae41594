package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_ip_port_stat: a port in use on a node, as the engine last saw it.
 */
@Getter
@Setter
@ToString
public class NetIpPortStatBase {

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
     * Address (net_interface_addr) the port is bound to
     */
    protected Integer addrid;
    /**
     * IP protocol number, see NetEIpProtocol
     */
    protected Integer protocol;
    /**
     * Port
     */
    protected Integer port;
    /**
     * Number of ports from port on
     */
    protected Integer range;
    /**
     * Whether the port is used by this program
     */
    protected Boolean own;
    /**
     * When the row was last written
     */
    protected LocalDateTime update;
}
