/*
 * Bans one address by building a DROP rule for TCP traffic from it to destination port 443,
 * limited to the WEB application type, and handing the rule to NetIpFilterService.createRule.
 */
package com.dortedex.aam.admin.util.ipfilter;

import cz.nn.admin.json.ipfilters.NetIpFilterJson;
import cz.nn.admin.service.ipfilters.NetIpFilterService;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpProtocol;

import java.util.Set;

public class IpFilterUtil {

    private IpFilterUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static void banIp(String ip, NetIpFilterService netIpFilterService) {
        // Add IP filter rule dropping web traffic from the given address
        NetIpFilterJson netIpFilterJson = new NetIpFilterJson();
        netIpFilterJson.setRulePolicy(NetEIpFilterPolicy.DROP);
        netIpFilterJson.setSrcIpAddr(ip);
        netIpFilterJson.setProtocol(NetEIpProtocol.TCP);
        netIpFilterJson.setDstPort(443);
        netIpFilterJson.setAppTypes(Set.of(NetEIpFilterAppType.WEB));

        // Storing or applying the rule is left to the service, and nothing is returned to the
        // caller.
        netIpFilterService.createRule(netIpFilterJson);

    }
}
