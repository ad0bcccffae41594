package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_ip_filter_rule: one rule of an IP filter chain.
 */
@Getter
@Setter
@ToString
public class NetIpFilterRuleBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Chain (net_ip_filter_chain)
     */
    protected Integer chainid;
    /**
     * Policy code, see NetEIpFilterPolicy
     */
    protected Integer policy;
    /**
     * Protocol code, see NetEIpProtocol
     */
    protected Integer protocol;
    /**
     * Source address
     */
    protected String srcipaddr;
    /**
     * Source prefix length
     */
    protected Integer srcipprefixlength;
    /**
     * Source port, 0 for any
     */
    protected Integer srcport;
    /**
     * Destination address, null for any
     */
    protected String dstipaddr;
    /**
     * Destination prefix length
     */
    protected Integer dstipprefixlength;
    /**
     * Destination port
     */
    protected Integer dstport;
    /**
     * The rule applies until this time; infinity never expires, -infinity has expired
     */
    protected LocalDateTime expirytime;
}
