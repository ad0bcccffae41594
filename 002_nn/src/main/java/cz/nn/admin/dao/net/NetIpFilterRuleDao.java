/*
 * Declares data access for IP filter rules. It covers listing and creating rules (the create call
 * returns the new id), deleting by id or by destination ports, lookup by source address, prefix
 * length and port or by id, and locking or unlocking a rule.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetIpFilterRule;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpProtocol;

import java.util.List;
import java.util.Optional;

public interface NetIpFilterRuleDao {
    List<NetIpFilterRule> getAll();

    Integer createRule(NetEIpFilterAppType appType, NetEIpFilterPolicy filterPolicy, NetEIpProtocol protocol, String ipAddr, Integer port, boolean temporary);

    void delete(int id);

    Optional<NetIpFilterRule> findRuleBy(String srcIpAddr, int srcIpPrefixLen, int dstPort);

    Optional<NetIpFilterRule> findRuleById(Integer ruleId);

    void lockRule(Integer ruleId);

    void unLockRule(Integer ruleId);

    void deleteByPorts(List<Integer> ports);
}
