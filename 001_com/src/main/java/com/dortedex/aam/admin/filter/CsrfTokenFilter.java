/*
 * Rejects state-changing requests to /webapi/ paths unless they carry a matching CSRF token, and
 * counts each rejection against the caller's IP address. The csrf-token cookie must equal the
 * X-CSRF-Token header, and the header must also equal the token that CsrfTokenStore holds for the
 * request's bearer token. Each rejection passes the remote address to LoginAttemptService and,
 * once that service reports the address blocked, to IpFilterUtil for a ban. Requests that are not
 * matched, or that pass the checks, go on down the filter chain unchanged.
 */
package com.dortedex.aam.admin.filter;

import com.dortedex.aam.admin.config.CustomBearerTokenResolver;
import com.dortedex.aam.admin.config.oauth2.CsrfTokenStore;
import com.dortedex.aam.admin.util.LoginAttemptService;
import com.dortedex.aam.admin.util.ipfilter.IpFilterUtil;

import cz.nn.admin.service.ipfilters.NetIpFilterService;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class CsrfTokenFilter extends OncePerRequestFilter {

    public static final String CSRF_COOKIE_NAME = "csrf-token";
    public static final String CSRF_HEADER_NAME = "X-CSRF-Token";

    /**
     * Decides which requests are checked at all; see DefaultRequiresCsrfMatcher.
     */
    private final RequestMatcher requireCsrfProtectionMatcher = new DefaultRequiresCsrfMatcher();
    private final CsrfTokenStore csrfTokenStore;
    private final LoginAttemptService loginAttemptService;
    private final NetIpFilterService netIpFilterService;


    public CsrfTokenFilter(CsrfTokenStore csrfTokenStore, LoginAttemptService loginAttemptService, NetIpFilterService netIpFilterService) {
        this.csrfTokenStore = csrfTokenStore;
        this.loginAttemptService = loginAttemptService;
        this.netIpFilterService = netIpFilterService;
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain) throws ServletException, IOException {
        if (requireCsrfProtectionMatcher.matches(request)) {
            final String csrfCookie = getCookieValue(request);
            final String csrfHeader = request.getHeader(CSRF_HEADER_NAME);

            // All three checks must pass; a missing cookie fails at once, and a missing header
            // never equals a present cookie.
            if (csrfCookie == null || !csrfCookie.equals(csrfHeader) || !isInCsrfTokenStore(request)) {
                loginAttemptService.incrementFailAttempt(request.getRemoteAddr());
                if (Boolean.TRUE.equals(loginAttemptService.isBlocked(request.getRemoteAddr()))) {
                    IpFilterUtil.banIp(request.getRemoteAddr(), netIpFilterService);
                }
                // The status tells the client which credential failed: a bearer token that still
                // has a stored CSRF token gives 403, otherwise the response is 401.
                if (csrfTokenStore.retrieveToken(new CustomBearerTokenResolver().resolve(request)) != null) {
                    //when valid accessToken but invalid CsrfToken
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid CSRF Token");
                } else {
                    //when both accessToken and csrfToken are invalid
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid access token");
                }
                // Returning without calling the chain ends the request here.
                return;
            }
        }

        filterChain.doFilter(request, response);
    }

    /**
     * Returns the value of the first cookie named csrf-token, or null when there are no cookies or
     * none has that name.
     */
    private String getCookieValue(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(CSRF_COOKIE_NAME)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * False when no token is stored for the resolved bearer token, so a request without a known
     * access token always fails this check.
     */
    private boolean isInCsrfTokenStore(HttpServletRequest request) {
        final String storedToken = csrfTokenStore.retrieveToken(new CustomBearerTokenResolver().resolve(request));
        return storedToken != null && storedToken.equals(request.getHeader(CSRF_HEADER_NAME));
    }

    private static final class DefaultRequiresCsrfMatcher implements RequestMatcher {

        private final Pattern allowedMethods = Pattern.compile("^(GET|HEAD|TRACE|OPTIONS)$");

        @Override
        public boolean matches(HttpServletRequest request) {
            // A request is checked only if its method is not exempt and its URI contains
            // "/webapi/" anywhere, e.g. POST /app/webapi/users is checked, while GET
            // /app/webapi/users and POST /app/api/users are not.
            return !allowedMethods.matcher(request.getMethod()).matches() && request.getRequestURI().contains("/webapi/");
        }
    }
}
