package cz.nn.admin.service.ipfilters;

import cz.nn.admin.json.ipfilters.NetIpFilterGlobalJson;
import cz.nn.admin.json.ipfilters.NetIpFilterJson;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;

import java.util.List;

/**
 * IP filter service
 */
public interface NetIpFilterService {

    /**
     * Provides all net ip filter rules
     * @return a list containing all rules
     */
    List<NetIpFilterJson> getRules();

    /**
     * Creates rule
     * @param netIpFilterJson given rule
     */
    void createRule(NetIpFilterJson netIpFilterJson);

    /**
     * Deletes rule
     * @param ruleId given rule
     */
    void deleteRule(int ruleId);

    /**
     * Deletes all rules
     */
    void deleteAllRules(NetEIpFilterPolicy policy, NetEIpFilterAppType appType);

    /**
     * Gets expiry time
     * @param appType given appType
     * @return expiry time
     */
    Integer getExpiryTime(NetEIpFilterAppType appType);

    /**
     * Sets expiry time
     * @param appType given appType
     */
    void setExpiryTime(NetEIpFilterAppType appType, Integer expiryTime);

    /**
     * Lock a rule
     * @param ruleId given rule
     */
    void lock(Integer ruleId);

    /**
     * Unlock a rule
     * @param ruleId given rule
     */
    void unLock(Integer ruleId);

    /**
     * Transfer rule from drop to accept
     * @param ruleId to be transferred
     */
    void moveRule(int ruleId);

    /**
     * Sets global filter status
     * @param netIpFilterGlobalJson new global status
     */
    void setGlobal(NetIpFilterGlobalJson netIpFilterGlobalJson);

    /**
     * Gets global filter status
     * @return {@link NetIpFilterGlobalJson}
     */
    NetIpFilterGlobalJson getGlobal();
}
