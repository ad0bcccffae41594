/*
 * Declares data access for IP filter chains: saving one chain, listing the chains of an
 * application type, and two operations that set a chain's lifetime for a protocol and port.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetIpFilterChain;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpProtocol;

import java.util.List;

public interface NetIpFilterChainDao {
    void updateChain(NetIpFilterChain chain);
    List<NetIpFilterChain> getChainsByType(NetEIpFilterAppType appType);
    void setChainLifeTime(NetEIpFilterAppType appType, Integer lifeTime, NetEIpProtocol protocol, Integer port);
    void setGlobal(NetEIpFilterAppType appType, NetEIpProtocol protocol, Integer port);
}
