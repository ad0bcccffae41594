/*
 * Supplies a shared setup that subclasses apply to their function-router builders. Any
 * ResponseStatusException thrown by a route goes to the injected exception handler. Every request
 * first passes a filter that reads the site API settings and answers 401 Unauthorized unless the
 * enabled flag is true.
 */
package com.dortedex.aam.admin.apisite;

import com.dortedex.aam.admin.apisite.error.ExceptionHandler;
import com.dortedex.aam.admin.service.GlobalSettingsService;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

public class ParentRouter {

    private final GlobalSettingsService globalSettingsService;
    private final ExceptionHandler excHandler;

    public ParentRouter(GlobalSettingsService globalSettingsService, ExceptionHandler excHandler) {
        this.globalSettingsService = globalSettingsService;
        this.excHandler = excHandler;
    }

    /**
     * Add common parts used by each router
     */
    protected RouterFunctions.Builder addCommonParts(RouterFunctions.Builder builder) {
        return builder
                // error handling
                .onError(ResponseStatusException.class, excHandler::handleException)
                // for disabling
                .filter((req, next) -> {
                    // A null enabled flag counts as disabled. The settings are read inside the
                    // filter on every request, so a change to the flag applies without rebuilding
                    // the routes.
                    boolean apiEnabled = globalSettingsService.getSiteApi().getEnabled() != null &&
                            globalSettingsService.getSiteApi().getEnabled();
                    return apiEnabled ? next.handle(req) : ServerResponse.status(HttpStatus.UNAUTHORIZED).build();
                });
    }
}
