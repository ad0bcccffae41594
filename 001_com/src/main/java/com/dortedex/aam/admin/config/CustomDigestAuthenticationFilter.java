/*
 * Extends Spring's digest filter by handing the parent a wrapped chain. The parent runs its digest
 * check, and only when it passes the request on does the wrapper inspect the header and the
 * security context. A request accepted by digest therefore clears the failure entry of its remote
 * address in LoginAttemptService before the real chain continues.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.util.LoginAttemptService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;

/**
 * Digest authentication that also clears the failed attempts of the client address once a digest
 * header is accepted. Failures are counted by CustomDigestAuthenticationEntryPoint; the challenge
 * that starts every digest exchange counts as one, so a client that signs in is not left with it.
 */
public class CustomDigestAuthenticationFilter extends DigestAuthenticationFilter {

    /**
     * Case-sensitive, with a trailing space; doFilter uses startsWith, so a header beginning with
     * lower-case digest never clears the counter.
     */
    private static final String DIGEST_PREFIX = "Digest ";

    private final LoginAttemptService loginAttemptService;

    public CustomDigestAuthenticationFilter(LoginAttemptService loginAttemptService) {
        this.loginAttemptService = loginAttemptService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The parent goes on with the chain only when the header was accepted or there is none; a
        // rejected header ends at the entry point.
        super.doFilter(request, response, (req, res) -> {
            String header = ((HttpServletRequest) req).getHeader(HttpHeaders.AUTHORIZATION);
            // Read inside the inner chain, after the parent has stored the digest user in the
            // context, so a successful digest sign-in is visible here.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // All four conditions are needed. A request authenticated some other way, or one
            // without an Authorization header, leaves the counter untouched.
            if (header != null && header.startsWith(DIGEST_PREFIX) && authentication != null && authentication.isAuthenticated()) {
                // Cleared by remote address, so the entry of every client seen from that same
                // address goes with it.
                loginAttemptService.deleteCacheEntry(req.getRemoteAddr());
            }
            // The original chain is still called after the clearing, so the request goes on as
            // usual.
            chain.doFilter(req, res);
        });
    }
}
