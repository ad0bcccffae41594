package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_ip_filter_chain: an IP filter chain of one application, protocol and port.
 */
@Getter
@Setter
@ToString
public class NetIpFilterChainBase {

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
     * Filter type code, see NetEIpFilterType
     */
    protected Integer filtertype;
    /**
     * Application type code, see NetEIpFilterAppType
     */
    protected Integer apptype;
    /**
     * Protocol code, see NetEIpProtocol
     */
    protected Integer protocol;
    /**
     * Destination port
     */
    protected Integer port;
    /**
     * Chain name; its first run of digits is the destination port
     */
    protected String name;
    /**
     * Lifetime of the chain's rules in seconds
     */
    protected Integer lifetime;
    /**
     * Whether the chain filters
     */
    protected Boolean enable;
}
