package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.filter.EndpointsAvailabilityFilter;
import com.dortedex.aam.admin.util.LoginAttemptService;

import cz.nn.admin.service.ipfilters.NetIpFilterService;
import cz.nn.common.spring.web.security.DigestHashPasswordEncoder;
import cz.nn.common.spring.web.security.service.WebUserService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;

@Configuration
@Order(199)
public class DigestSecurityConfig {

    private final WebUserService webUserService;
    private final LoginAttemptService loginAttemptService;
    private final NetIpFilterService netIpFilterService;
    private final EndpointsAvailabilityFilter endpointsAvailabilityFilter;
    private final LicenseAuthenticationManager licenseAuthenticationManager;

    public DigestSecurityConfig(
            @Qualifier("apiUserServiceImpl") WebUserService webUserService,
            LoginAttemptService loginAttemptService,
            NetIpFilterService netIpFilterService,
            EndpointsAvailabilityFilter endpointsAvailabilityFilter,
            @Lazy LicenseAuthenticationManager licenseAuthenticationManager) {
        this.webUserService = webUserService;
        this.loginAttemptService = loginAttemptService;
        this.netIpFilterService = netIpFilterService;
        this.endpointsAvailabilityFilter = endpointsAvailabilityFilter;
        this.licenseAuthenticationManager = licenseAuthenticationManager;
    }

    @Bean("digestAuthenticationManager")
    public AuthenticationManager authenticationManager(HttpSecurity http, DigestHashPasswordEncoder digestHashPasswordEncoder,
                                                       @Qualifier("digestDaoAuthenticationProvider") DaoAuthenticationProvider authenticationProvider) throws Exception {
        // On the shared builder, registers the qualified digest provider and, through
        // userDetailsService, one more user lookup with the same service and digest encoder; the
        // result is published as digestAuthenticationManager.
        AuthenticationManagerBuilder authenticationManagerBuilder = http.getSharedObject(AuthenticationManagerBuilder.class);
        authenticationManagerBuilder.authenticationProvider(authenticationProvider);
        authenticationManagerBuilder.userDetailsService(this.webUserService).passwordEncoder(digestHashPasswordEncoder);
        return authenticationManagerBuilder.build();
    }


    @Bean("digestSecurityFilterChain")
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(AbstractHttpConfigurer::disable)
                .formLogin(AbstractHttpConfigurer::disable)
                .anonymous(AbstractHttpConfigurer::disable)
                .securityMatchers(matchers -> {
                    matchers.requestMatchers("/vapix/**");
                    matchers.requestMatchers("/api/**");
                })
                .addFilter(this.getDigestAuthFilter())
                .exceptionHandling(exception -> exception.authenticationEntryPoint(this.getDigestEntryPoint()))
                .addFilterBefore(this.endpointsAvailabilityFilter, DigestAuthenticationFilter.class)
                .authorizeHttpRequests(authorize ->  {
                    authorize.requestMatchers(SecWebSecurityConfig.AUTH_WHITELIST_BASE).permitAll();
                    // access takes the license manager as the authorization decision, so an
                    // authenticated request is still rejected when that manager denies it.
                    authorize.anyRequest().access(this.licenseAuthenticationManager);
                })
                .httpBasic(basic -> basic.authenticationEntryPoint(this.getDigestEntryPoint()));
        return http.build();
    }

    private DigestAuthenticationFilter getDigestAuthFilter() {
        // Each call creates a new filter and entry point; they stay compatible because every entry
        // point is built with the same realm and key.
        DigestAuthenticationFilter digestFilter = new CustomDigestAuthenticationFilter(this.loginAttemptService);
        digestFilter.setUserDetailsService(this.webUserService);
        digestFilter.setAuthenticationEntryPoint(this.getDigestEntryPoint());
        // createAuthenticatedToken makes the filter store an authenticated token carrying the
        // user's authorities, which the Authorize aspect reads. passwordAlreadyEncoded makes the
        // stored password count as the digest HA1 hash rather than plain text.
        digestFilter.setCreateAuthenticatedToken(true);
        digestFilter.setPasswordAlreadyEncoded(true);
        return digestFilter;
    }

    private DigestAuthenticationEntryPoint getDigestEntryPoint() {
        DigestAuthenticationEntryPoint digestEntryPoint = new CustomDigestAuthenticationEntryPoint(this.loginAttemptService, this.netIpFilterService);
        // The realm must match the one used when the stored HA1 hashes were computed, since HA1
        // covers username, realm and password.
        digestEntryPoint.setRealmName("NnLibRealm");
        digestEntryPoint.setKey("<digest-nonce-key>");
        // The filter validates nonce signatures with its entry point's key. Nonces expire after
        // 1500 seconds, that is 25 minutes, after which the client is challenged again for a fresh
        // one.
        digestEntryPoint.setNonceValiditySeconds(1500);
        return digestEntryPoint;
    }
}
