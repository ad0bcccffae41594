/*
 * Enforces the Authorize annotation as before-advice. Before a matched method runs, it reads the
 * current Authentication from the security context and throws a 403 error when the caller is
 * unregistered or holds none of the listed permissions. Returning normally lets the method
 * proceed.
 */
package com.dortedex.aam.admin.aspect;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.error.AuthorizationExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Aspect
public class AuthorizationAspect {

    /**
     * This matches only methods annotated directly with Authorize inside com.dortedex.aam packages. An
     * annotation on the class alone is not matched.
     */
    @Pointcut("execution(@com.dortedex.aam.admin.annotation.Authorize * com.dortedex.aam..*.*(..))")
    public void beforeExecution() {
        // pointcut for methods annotated with @Authorize
    }

    /**
     * The annotation parameter binds the Authorize instance of the intercepted method, so its own
     * permission list is the one checked.
     */
    @Before(value = "beforeExecution() && @annotation(annotation)")
    public void authorize(JoinPoint joinPoint, Authorize annotation) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Registration is checked first, so an unregistered bearer-token user gets the
        // not-registered code even when holding the needed permission.
        if (isNotRegistered(authentication)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AuthorizationExceptionCodes.AXIS_AAM_NOT_REGISTERED, HttpStatus.FORBIDDEN.value()));
        }

        if (isForbidden(authentication, annotation)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AuthorizationExceptionCodes.AXIS_AAM_FORBIDDEN, HttpStatus.FORBIDDEN.value()));
        }
    }

    private boolean isNotRegistered(Authentication authentication) {
        // Only bearer-token logins are read for the userRegistered attribute; any other
        // Authentication type is treated as registered.
        if (authentication instanceof BearerTokenAuthentication bearerTokenAuthentication) {
            // Parses the attribute's string form, so only a case-insensitive "true" counts as
            // registered; "false" or any other text blocks the call.
            return !Boolean.parseBoolean(bearerTokenAuthentication.getTokenAttributes().get("userRegistered").toString());
        }

        return false;
    }

    private boolean isForbidden(Authentication authentication, Authorize annotation) {
        List<SecEPermission> permissions = Arrays.stream(annotation.value()).toList();
        // Access is granted when at least one authority string equals the name of at least one
        // listed permission. For example, Authorize(AAM_ZONE_READ) with authorities
        // [AAM_ZONE_WRITE] is forbidden, because matching is exact by enum name.
        return authentication.getAuthorities().stream()
                .noneMatch(authority -> permissions.stream()
                        .anyMatch(value ->
                                value.name().equals(authority.getAuthority())));
    }
}
