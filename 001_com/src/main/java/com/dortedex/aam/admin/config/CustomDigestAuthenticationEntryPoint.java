/*
 * Extends the digest entry point so that each failed digest login is counted per client IP after
 * the standard challenge is sent. When the IP becomes blocked, it gets a firewall DROP rule for
 * HTTPS web traffic and its counter is cleared.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.util.LoginAttemptService;

import cz.nn.admin.json.ipfilters.NetIpFilterJson;
import cz.nn.admin.service.ipfilters.NetIpFilterService;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpProtocol;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;

public class CustomDigestAuthenticationEntryPoint extends DigestAuthenticationEntryPoint {
    private final LoginAttemptService loginAttemptService;
    private final NetIpFilterService netIpFilterService;

    public CustomDigestAuthenticationEntryPoint(LoginAttemptService loginAttemptService, NetIpFilterService netIpFilterService) {
        this.loginAttemptService = loginAttemptService;
        this.netIpFilterService = netIpFilterService;
    }

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) throws IOException {

        // The parent writes the 401 and the digest WWW-Authenticate challenge first, so the
        // counting below never changes the response.
        super.commence(request, response, authException);

        this.loginAttemptService.incrementFailAttempt(request.getRemoteAddr());
        if (Boolean.TRUE.equals(this.loginAttemptService.isBlocked(request.getRemoteAddr()))) {
            this.banIp(request.getRemoteAddr());
            // Clearing the entry after the ban restarts the count for that address.
            this.loginAttemptService.deleteCacheEntry(request.getRemoteAddr());
        }
    }

    private void banIp(String ip) {
        // Builds a rule that drops TCP traffic from the address to port 443 for the WEB
        // application type, and hands it to the filter service.
        NetIpFilterJson netIpFilterJson = new NetIpFilterJson();
        netIpFilterJson.setRulePolicy(NetEIpFilterPolicy.DROP);
        netIpFilterJson.setSrcIpAddr(ip);
        netIpFilterJson.setProtocol(NetEIpProtocol.TCP);
        netIpFilterJson.setDstPort(443);
        netIpFilterJson.setAppTypes(Set.of(NetEIpFilterAppType.WEB));
        this.netIpFilterService.createRule(netIpFilterJson);
    }
}
