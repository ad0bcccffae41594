/*
 * Manages IP filter chains and rules through DAOs. A chain is keyed by application type plus
 * protocol and port, and each rule belongs to one chain. createRule expands a request into one
 * rule per port: TCP 443 for WEB, and the UDP, TCP and TLS ports of each SIP proxy config.
 * getRules turns stored rules into JSON. It reads the destination port from the digits in the
 * chain name, the destination IP from the interface assigned to the node, and, for SIP rules under
 * an ongoing attack, an expiry derived from the attack log. The expiry time is kept both as chain
 * lifetime and as a millisecond relax timeout on every SIP stack config.
 */
package cz.nn.admin.service.ipfilters;

import com.google.common.base.Enums;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.dao.net.NetInterfaceAddrAssignDao;
import cz.nn.admin.dao.net.NetInterfaceAddrDao;
import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.admin.dao.net.NetIpFilterChainDao;
import cz.nn.admin.dao.net.NetIpFilterRuleDao;
import cz.nn.admin.dao.sip.SipStackAttackLogDao;
import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.admin.json.ipfilters.NetIpFilterGlobalJson;
import cz.nn.admin.json.ipfilters.NetIpFilterJson;
import cz.nn.admin.model.base.NetIpFilterChainBase;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.admin.model.sub.NetInterfaceAddrAssign;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.admin.model.sub.NetIpFilterChain;
import cz.nn.admin.model.sub.NetIpFilterRule;
import cz.nn.admin.model.sub.SipStackAttackLog;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.common.enums.SipStackECfgType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * IP filter service implementation
 */
@AllArgsConstructor
@Service
@Transactional
public class NetIpFilterServiceImpl implements NetIpFilterService {

    private final NetIpFilterChainDao netIpFilterChainDao;

    private final NetIpFilterRuleDao netIpFilterRuleDao;

    private final SipStackCfgDao sipStackCfgDao;

    private final NetInterfaceAddrAssignDao netInterfaceAddrAssignDao;

    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;

    private final DbItfInstancesDao dbItfInstancesDao;

    private final NetInterfaceAddrDao netInterfaceAddrDao;

    private final SipStackAttackLogDao sipStackAttackLogDao;

    /*
     * Default ip filter expiry time.
     */
    private static final Integer DEFAULT_EXPIRY_TIME = 180;

    /**
     * Finds the first run of decimal digits in a chain name, which extractPort returns as the
     * destination port.
     */
    private static final Pattern PORT_PATTERN = Pattern.compile("\\d+");

    /**
     * toJson treats an attack log whose stop date equals this value as an attack that has not
     * stopped yet.
     */
    private static final LocalDate EPOCH = LocalDate.of(1601, 1, 1);

    @Override
    public List<NetIpFilterJson> getRules() {
        // Each rule is converted through toJson, which does several further DAO lookups per rule,
        // so the cost grows with the rule count.
        List<NetIpFilterRule> netIpFilterRules = netIpFilterRuleDao.getAll();
        List<NetIpFilterJson> netIpFilterJsons = new ArrayList<>();
        netIpFilterRules.forEach(netIpFilterRule -> {
            NetIpFilterJson netIpFilterJson = new NetIpFilterJson();
            toJson(netIpFilterRule, netIpFilterJson);
            netIpFilterJsons.add(netIpFilterJson);
        });
        return netIpFilterJsons;
    }

    @Override
    public void createRule(NetIpFilterJson netIpFilterJson) {
        // The same JSON object is reused for every port, with its port and protocol overwritten on
        // each prepareRule call. App types other than WEB and SIP create nothing, and SIP creates
        // nothing when no PROXY config exists.
        netIpFilterJson.getAppTypes().forEach(netIpFilterAppType -> {
            if (netIpFilterAppType == NetEIpFilterAppType.WEB) {
                prepareRule(netIpFilterJson, netIpFilterAppType, 443, NetEIpProtocol.TCP);
            } else if (netIpFilterAppType == NetEIpFilterAppType.SIP) {
                List<SipStackCfg> sipStackCfgs = sipStackCfgDao.loadMany(SipStackECfgType.PROXY);
                sipStackCfgs.forEach(sipStackCfg -> {
                    prepareRule(netIpFilterJson, netIpFilterAppType, sipStackCfg.getUdpPort(), NetEIpProtocol.UDP);
                    prepareRule(netIpFilterJson, netIpFilterAppType, sipStackCfg.getTcpPort(), NetEIpProtocol.TCP);
                    // The TLS port is filtered as TCP, so each SIP proxy config yields three
                    // rules: one UDP and two TCP.
                    prepareRule(netIpFilterJson, netIpFilterAppType, sipStackCfg.getTlsPort(), NetEIpProtocol.TCP);
            });
            }
        });
    }

    /**
     * Makes sure a chain exists for the app type, protocol and port before creating the rule. It
     * then locks the new rule when expiry is explicitly disallowed.
     */
    private void prepareRule(NetIpFilterJson netIpFilterJson, NetEIpFilterAppType appType, Integer port, NetEIpProtocol protocol) {
        netIpFilterJson.setDstPort(port);
        netIpFilterJson.setProtocol(protocol);
        // A new port chain takes the lifetime of the first existing chain of this app type, so all
        // chains of a type share one lifetime. With no chain yet, it falls back to 180.
        Optional<NetIpFilterChain> chainOpt = netIpFilterChainDao.getChainsByType(appType).stream().findFirst();
        if (chainOpt.isPresent()) {
            Integer lifetime = chainOpt.get().getLifetime();
            netIpFilterChainDao.setChainLifeTime(appType, lifetime, netIpFilterJson.getProtocol(), netIpFilterJson.getDstPort());
        } else {
            netIpFilterChainDao.setChainLifeTime(appType, DEFAULT_EXPIRY_TIME, netIpFilterJson.getProtocol(), netIpFilterJson.getDstPort());
        }
        int ruleId = netIpFilterRuleDao.createRule(appType, netIpFilterJson.getRulePolicy(), netIpFilterJson.getProtocol(),
                netIpFilterJson.getSrcIpAddr(), netIpFilterJson.getDstPort(), false);
        // Only an explicit FALSE locks the rule; a null flag leaves it unlocked without an
        // unboxing error.
        if (Boolean.FALSE.equals(netIpFilterJson.getExpireAllowed())) {
            lock(ruleId);
        }
    }

    @Override
    public void deleteRule(int ruleId) {
        netIpFilterRuleDao.delete(ruleId);
    }

    @Override
    public void deleteAllRules(NetEIpFilterPolicy policy, NetEIpFilterAppType appType) {
        // Both the app type and the policy must match. Matching rules are deleted one by one by
        // id, and an empty match deletes nothing.
        getRules().stream()
                .filter(rule ->
                        rule.getAppType() == appType &&
                                rule.getRulePolicy() == policy)
                .forEach(rule -> netIpFilterRuleDao.delete(rule.getRuleId()));
    }

    @Override
    public Integer getExpiryTime(NetEIpFilterAppType appType) {
        // Reading only the first chain relies on setExpiryTime giving every chain of the type the
        // same lifetime.
        Optional<NetIpFilterChain> netIpFilterChainOptional = netIpFilterChainDao.getChainsByType(appType).stream().findFirst();
        if (netIpFilterChainOptional.isPresent()) {
            return netIpFilterChainOptional.get().getLifetime();
        } else {
            // was not set, use default expiry time
            return DEFAULT_EXPIRY_TIME;
        }
    }

    @Override
    public void setExpiryTime(NetEIpFilterAppType appType, Integer expiryTime) {
        List<NetIpFilterChain> chains = netIpFilterChainDao.getChainsByType(appType);
        // no chain yet, create one with the given lifetime
        if (chains.isEmpty()) {
            // With no chain for the type, one default chain is created: TCP 5060 for SIP, TCP 443
            // for any other type.
            netIpFilterChainDao.setChainLifeTime(appType, expiryTime, NetEIpProtocol.TCP, appType.equals(NetEIpFilterAppType.SIP) ? 5060 : 443);
        } else {
            chains.forEach(chain -> {
                chain.setLifetime(expiryTime);
                netIpFilterChainDao.updateChain(chain);
            });
        }
        // Every SIP stack config gets the timeout, whatever appType was passed, converted to
        // milliseconds. For example, 180 s becomes 180000. A null expiryTime fails here on
        // unboxing.
        List<SipStackCfg> sipStackCfgs = sipStackCfgDao.getAll();
        sipStackCfgs.forEach(sipStackCfg -> {
            sipStackCfg.setIpfilterrelaxtout(expiryTime * 1000);
            sipStackCfgDao.save(sipStackCfg);
        });
    }

    @Override
    public void lock(Integer ruleId) {
        netIpFilterRuleDao.lockRule(ruleId);
    }

    @Override
    public void unLock(Integer ruleId) {
        netIpFilterRuleDao.unLockRule(ruleId);
    }

    @Override
    public void moveRule(int ruleId) {
        // Only a DROP rule with this id is moved; any other id or policy leaves everything
        // unchanged. The move deletes the rule and creates a new ACCEPT rule with the same app
        // type, protocol, source address and port. The id returned for the new rule is discarded.
        getRules().stream()
                .filter(netIpFilterJson -> netIpFilterJson.getRuleId().equals(ruleId) && netIpFilterJson.getRulePolicy().equals(NetEIpFilterPolicy.DROP))
                .findFirst()
                .ifPresent(netIpFilterJson -> {
                    netIpFilterRuleDao.delete(ruleId);
                    netIpFilterRuleDao.createRule(netIpFilterJson.getAppType(), NetEIpFilterPolicy.ACCEPT, netIpFilterJson.getProtocol(), netIpFilterJson.getSrcIpAddr(),
                        netIpFilterJson.getDstPort(), false
                    );
                });
    }

    @Override
    public void setGlobal(NetIpFilterGlobalJson netIpFilterGlobalJson) {
        List<NetIpFilterChain> webChains = netIpFilterChainDao.getChainsByType(NetEIpFilterAppType.WEB);
        List<NetIpFilterChain> sipChains = netIpFilterChainDao.getChainsByType(NetEIpFilterAppType.SIP);
        // A default WEB chain on TCP 443 is created and the list is re-read, so the enable flag
        // below also reaches the new chain.
        if (webChains.isEmpty()) {
            netIpFilterChainDao.setGlobal(NetEIpFilterAppType.WEB, NetEIpProtocol.TCP, 443);
            webChains = netIpFilterChainDao.getChainsByType(NetEIpFilterAppType.WEB);
        }
        webChains.forEach(webChain -> {
            webChain.setEnable(netIpFilterGlobalJson.isWeb());
            netIpFilterChainDao.updateChain(webChain);
        });
        // With no SIP chains, three defaults are created (TCP 5060, TCP 5061 and UDP 5060) and
        // then re-read so they get the flag.
        if (sipChains.isEmpty()) {
            netIpFilterChainDao.setGlobal(NetEIpFilterAppType.SIP, NetEIpProtocol.TCP, 5060);
            netIpFilterChainDao.setGlobal(NetEIpFilterAppType.SIP, NetEIpProtocol.TCP, 5061);
            netIpFilterChainDao.setGlobal(NetEIpFilterAppType.SIP, NetEIpProtocol.UDP, 5060);
            sipChains = netIpFilterChainDao.getChainsByType(NetEIpFilterAppType.SIP);
        }
        sipChains.forEach(sipChain -> {
            sipChain.setEnable(netIpFilterGlobalJson.isSip());
            netIpFilterChainDao.updateChain(sipChain);
        });
    }

    @Override
    public NetIpFilterGlobalJson getGlobal() {
        NetIpFilterGlobalJson netIpFilterGlobalJson = new NetIpFilterGlobalJson();
        List<NetIpFilterChain> webChains = netIpFilterChainDao.getChainsByType(NetEIpFilterAppType.WEB);
        List<NetIpFilterChain> sipChains = netIpFilterChainDao.getChainsByType(NetEIpFilterAppType.SIP);
        // A type with no chains reports as enabled; otherwise it is enabled if at least one of its
        // chains is.
        netIpFilterGlobalJson.setWeb(webChains.isEmpty() || webChains.stream().anyMatch(NetIpFilterChainBase::getEnable));
        netIpFilterGlobalJson.setSip(sipChains.isEmpty() || sipChains.stream().anyMatch(NetIpFilterChainBase::getEnable));
        return netIpFilterGlobalJson;
    }

    private void toJson(NetIpFilterRule netIpFilterRule, NetIpFilterJson netIpFilterJson) {
        netIpFilterJson.setAppType(netIpFilterRule.getChain().getAppTypeEnum());
        netIpFilterJson.setRuleId(netIpFilterRule.getId());
        netIpFilterJson.setRulePolicy(netIpFilterRule.getPolicyEnum());
        netIpFilterJson.setSrcIpAddr(netIpFilterRule.getSrcipaddr());
        netIpFilterJson.setSrcPort(netIpFilterRule.getSrcport());
        // The destination port is not stored on the rule; it comes from the chain name through
        // extractPort, and 0 means no digits were found.
        netIpFilterJson.setDstPort(extractPort(netIpFilterRule.getChain().getName()));
        netIpFilterJson.setProtocol(netIpFilterRule.getProtocolEnum());
        netIpFilterJson.setDstIpAddr(extractIp(netIpFilterRule));
        // The latest attack log for the source address is fetched for every rule, even though only
        // SIP rules use it.
        Optional<SipStackAttackLog> sipStackAttackLogOpt = sipStackAttackLogDao.getLatest(netIpFilterRule.getSrcipaddr());
        // check if it is sip and has an attack that has not stopped yet
        if (netIpFilterRule.getChain().getAppTypeEnum().equals(NetEIpFilterAppType.SIP) && sipStackAttackLogOpt.isPresent() &&
                sipStackAttackLogOpt.get().getStop().toLocalDate().equals(EPOCH)) {
            // The config is chosen by destination port according to protocol, and get(0) throws
            // when no config has that port. The expiry is the attack start plus the relax timeout
            // in whole seconds, so 180000 ms gives start + 180 s.
            SipStackCfg sipStackCfg;
            if (netIpFilterRule.getProtocolEnum().equals(NetEIpProtocol.TCP)) {
                sipStackCfg = sipStackCfgDao.getByTcpPort(netIpFilterJson.getDstPort()).get(0);
            } else {
                sipStackCfg = sipStackCfgDao.getByUdpPort(netIpFilterJson.getDstPort()).get(0);
            }
            // get start time of attack and add ipfilterrelaxtout
            netIpFilterJson.setExpiryTime(sipStackAttackLogOpt.get().getStart().plusSeconds(sipStackCfg.getIpfilterrelaxtout() / 1000));
        } else {
            // Otherwise the expiry time stored on the rule is used.
            netIpFilterJson.setExpiryTime(netIpFilterRule.getExpirytime());
        }
    }

    /**
     * A name with no digits gives 0. A digit run too large for an int makes parseInt throw
     * NumberFormatException.
     */
    private Integer extractPort(String chainName) {
        Matcher matcher = PORT_PATTERN.matcher(chainName);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group());
        }
        return 0;
    }

    /**
     * Extracts ip address of the interface assigned to the rule's application type
     *
     * @param netIpFilterRule given rule
     * @return ip address, or null if no interface is assigned
     */
    private String extractIp(NetIpFilterRule netIpFilterRule) {
        // The node id comes from the first DbItfInstances row. This call sits outside the try, so
        // an empty table throws instead of returning null.
        Integer nodeId = dbItfInstancesDao.getAll().get(0).getId();
        try {
            // An IllegalStateException from these lookups is turned into a null address, the same
            // result as having no assigned interface.
            NetInterfaceAddrType addrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(getNetInterfaceAddrType(netIpFilterRule.getChain().getAppTypeEnum()));
            Optional<NetInterfaceAddrAssign> addrAssignOpt = netInterfaceAddrAssignDao.getAssignedInterface(addrType.getId(), nodeId);
            if (!addrAssignOpt.isPresent()) {
                return null;
            }
            NetInterfaceAddr netInterfaceAddr = netInterfaceAddrDao.getNetInterfaceAddr(addrAssignOpt.get().getAddrid());
            return netInterfaceAddr.getIpaddr();
        } catch (IllegalStateException e) {
            return null;
        }

    }

    /**
     * SIP maps to the PAGING address type and every other app type to WEB. UNKNOWN is used if the
     * constant does not exist in the enum.
     */
    private NetEInterfaceAddrType getNetInterfaceAddrType(NetEIpFilterAppType appType) {
        return appType == NetEIpFilterAppType.SIP
                ? Enums.getIfPresent(NetEInterfaceAddrType.class, "PAGING").or(NetEInterfaceAddrType.UNKNOWN)
                : Enums.getIfPresent(NetEInterfaceAddrType.class, "WEB").or(NetEInterfaceAddrType.UNKNOWN);
    }
}
