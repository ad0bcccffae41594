/*
 * Carries one IP filter rule between client and server, using the shared enums for application
 * type, policy and protocol and plain text for addresses.
 */
package cz.nn.admin.json.ipfilters;

import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpProtocol;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An IP filter rule. A listed rule has one appType; a rule to create names its app types in
 * appTypes and gets one rule per type and port.
 */
@Getter
@Setter
@ToString
public class NetIpFilterJson {

    private Integer ruleId;

    private NetEIpFilterAppType appType;

    private Set<NetEIpFilterAppType> appTypes;

    private NetEIpFilterPolicy rulePolicy;

    private NetEIpProtocol protocol;

    private String srcIpAddr;

    /**
     * Ports are boxed, so a port left out of the request stays null instead of 0; dstPort below
     * behaves the same way.
     */
    private Integer srcPort;

    private String dstIpAddr;

    private Integer dstPort;

    private LocalDateTime expiryTime;

    /**
     * FALSE makes a new rule never expire.
     */
    private Boolean expireAllowed;
}
