/*
 * Answers public API requests with 404 while the site API setting is off, and passes every other
 * request on unchanged. A request counts as public API when its URI starts with /api/v1 or
 * /api/serverInfo and not with /api/docs.
 */
package com.dortedex.aam.admin.filter;

import com.dortedex.aam.admin.service.GlobalSettingsService;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Order(99)
public class EndpointsAvailabilityFilter implements Filter {

    private static final String PUBLIC_API_PREFIX = "/api/v1";
    private static final String PUBLIC_API_PREFIX_SERVER_INFO = "/api/serverInfo";
    private static final String SWAGGER_PREFIX = "/api/docs";

    private final GlobalSettingsService globalSettingsService;

    public EndpointsAvailabilityFilter(GlobalSettingsService globalSettingsService) {
        this.globalSettingsService = globalSettingsService;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (isPublicApiRequest(request)) {
            // A null enabled flag counts as disabled, so the API is open only when the setting is
            // explicitly true.
            boolean publicApiEnabled = globalSettingsService.getSiteApi().getEnabled() != null && globalSettingsService.getSiteApi().getEnabled();
            if (!publicApiEnabled) {
                if (response instanceof HttpServletResponse httpServletResponse) {
                    httpServletResponse.sendError(HttpStatus.NOT_FOUND.value(), "Public api is disabled. You can enable it from the GUI.");
                    return;
                }
                // Reached only when the response is not an HTTP response, so no status code could
                // be sent.
                throw new IllegalStateException("Unknown response type");
            }
        }

        chain.doFilter(request, response);
    }

    private boolean isPublicApiRequest(ServletRequest request) {
        // The cast requires an HTTP request; a null URI is treated as not public.
        String uri = ((HttpServletRequest) request).getRequestURI();
        return uri != null && !uri.startsWith(SWAGGER_PREFIX) && (uri.startsWith(PUBLIC_API_PREFIX) || uri.startsWith(PUBLIC_API_PREFIX_SERVER_INFO));
    }
}
