/*
 * Decides access to each web request from the caller's login and the product license. Callers who
 * are not logged in are always denied. A request whose URI matches one of the listed Ant patterns
 * is allowed whatever the license says. Any other request is allowed only when a current license
 * record exists and its status is not in the denied set. The license is read through the DAO on
 * every such request, and nothing is cached between calls.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.util.LicenseUtil;

import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.util.AntPathMatcher;

public class LicenseAuthenticationManager implements AuthorizationManager<RequestAuthorizationContext> {

    private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;
    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    /**
     * Holds just NON_LICENSED, so every other status grants access to the endpoints that need a
     * license.
     */
    private static final Set<LicEAxisStatus> ACCESS_NOT_GRANTED_LIC = Set.of(LicEAxisStatus.NON_LICENSED);

    public LicenseAuthenticationManager(LicAxisLicenceStatesDao licAxisLicenceStatesDao) {
        this.licAxisLicenceStatesDao = licAxisLicenceStatesDao;
    }

    private static final List<String> GRANTED_ACCESS_ENDPOINTS = List.of(
            "/webapi/v1/dashboard/**",
            "/webapi/v1/schedulers/**",
            "/webapi/v1/zones/**",
            "/paging-sources/**",
            "/webapi/v1/globalSettings/license/**",
            "/webapi/v1/globalSettings/siteApi/**",
            "/webapi/v1/globalSettings/proxy/**",
            "/webapi/v1/globalSettings/network/**",
            "/webapi/v1/globalSettings/localDateTime/**",
            "/webapi/v1/globalSettings/computerid/**",
            "/webapi/v1/certificates/**",
            "/webapi/v1/autoUpdate/**",
            "/webapi/v1/account/**",
            "/webapi/v1/notifications/**",
            "/webapi/v1/templates/**",
            "/webapi/v1/agenda/**",
            "/webapi/v1/webSource",
            "/webapi/v1/sources/**",
            "/webapi/v1/globalSettings/visualProfile/**",
            "/webapi/v1/globalSettings/calendar",
            "/webapi/v1/visualProfiles/**",
            "/webapi/v1/rtpDestination/**",
            "/webapi/v1/sites",
            "/webapi/v1/events",
            "/webapi/v1/libraries/**",
            "/webapi/v1/webSource/shortcut",
            "/webapi/v1/sipServers",
            "/webapi/v1/audioProfiles",
            "/assets/**",
            "/webapi/v1/sipMics",
            "/paging-configuration/**",
            "/webapi/v1/ipPortStat",
            "/webapi/v1/globalSettings/paging",
            "/webapi/v1/globalSettings/nodes",
            "/webapi/v1/globalSettings/nodes/**",
            "/webapi/v1/network/netInterfaceAddrs",
            "/webapi/v1/network/netInterfaceAddrTypes",
            "/webapi/v1/networkDiag",
            "/webapi/v1/networkDiag/**",
            "/webapi/v1/port",
            "/webapi/v1/network/webAccess",
            "/webapi/v1/globalSettings/contact");

    @Override
    public AuthorizationDecision check(Supplier<Authentication> authenticationSupplier, RequestAuthorizationContext context) {
        Authentication authentication = authenticationSupplier.get();
        // Login is checked before any path test, so even the listed endpoints need an
        // authenticated caller.
        if (authentication == null || !authentication.isAuthenticated()) {
            return new AuthorizationDecision(false);
        }

        final HttpServletRequest request = context.getRequest();
        final String path = request.getRequestURI();
        // The first matching pattern wins; the order does not matter because every match grants
        // access.
        for (String endpoint : GRANTED_ACCESS_ENDPOINTS) {
            if (pathMatcher.match(endpoint, path)) {
                return new AuthorizationDecision(true);
            }
        }

        // Reached only for paths outside the list, which need a valid license.
        return new AuthorizationDecision(isLicensed());
    }

    public boolean isLicensed() {
        Optional<LicAxisLicenceStates> optionalLicState = licAxisLicenceStatesDao.getCurrent();
        // The record is turned into JSON even when it is absent; the presence check below decides
        // that case.
        LicenseStatusJson licenseStatusJson = LicenseUtil.transformToJson(optionalLicState);
        // No record gives false whatever the JSON holds. A NON_LICENSED status gives false, and
        // any other status gives true.
        return optionalLicState.isPresent() && !ACCESS_NOT_GRANTED_LIC.contains(licenseStatusJson.getStatus());
    }
}
