package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.config.oauth2.CsrfTokenStore;
import com.dortedex.aam.admin.filter.CsrfTokenFilter;
import com.dortedex.aam.admin.util.LoginAttemptService;

import cz.nn.admin.service.ipfilters.NetIpFilterService;

import jakarta.servlet.DispatcherType;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.server.resource.authentication.OpaqueTokenAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;
import org.springframework.security.oauth2.server.resource.web.DefaultBearerTokenResolver;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.filter.ForwardedHeaderFilter;

@Configuration
@EnableWebSecurity
@Order(1)
public class SecWebSecurityConfig {

	/**
	 * LicenseAuthenticationManager arrives as a lazy proxy, so the real bean is only looked up
	 * when an authorization decision first calls it.
	 */
	@Autowired
	public SecWebSecurityConfig(OpaqueTokenIntrospector opaqueTokenIntrospector,
			LoginAttemptService loginAttemptService, NetIpFilterService netIpFilterService,
			CsrfTokenStore csrfTokenStore, @Lazy LicenseAuthenticationManager licenseAuthenticationManager) {
		this.opaqueTokenIntrospector = opaqueTokenIntrospector;
		this.loginAttemptService = loginAttemptService;
		this.netIpFilterService = netIpFilterService;
		this.csrfTokenStore = csrfTokenStore;
		this.licenseAuthenticationManager = licenseAuthenticationManager;
	}

	protected static final String[] AUTH_WHITELIST_BASE = {
			"/webapi/v1/report", "/*", "/device-management/**",
			"/music/**", "/sip-settings/**", "/announcements/**", "/advertisements/**",
			"/volume-control/**",
			"/login/change-password", "/js/**", "/images/**", "/webapi/v1/version",
			"/webapi/v1/computer", "/springwolf/**", "/content-management/**",
			"/volume-calibration/**", "/volumes/**", "/audio-system/**", "/paging-sources/**", "/system-settings/**",
			"/oauth/**", "/webapi/v1/globalSettings/contact"
	};

	/**
	 * Extends the base list with the API documentation paths; addAll builds a new array and leaves
	 * AUTH_WHITELIST_BASE unchanged.
	 */
	protected static final String[] AUTH_WHITELIST = ArrayUtils.addAll(AUTH_WHITELIST_BASE,
			"/docs/**", "/swagger-ui.html",
			"/swagger-ui/**", "/v3/api-docs*/**", "/api/docs/**");

	private final LoginAttemptService loginAttemptService;
	private final OpaqueTokenIntrospector opaqueTokenIntrospector;
	private final NetIpFilterService netIpFilterService;
	private final CsrfTokenStore csrfTokenStore;
	private final LicenseAuthenticationManager licenseAuthenticationManager;

	// Filter evaluating forwarded headers, so the client address of proxied requests is used
	@Bean
	public FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter() {
		ForwardedHeaderFilter filter = new ForwardedHeaderFilter();
		FilterRegistrationBean<ForwardedHeaderFilter> registration = new FilterRegistrationBean<>(
				filter);
		// Runs for normal, async and error dispatches, so error handling also sees the rewritten
		// request; forward and include dispatches are not covered.
		registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC,
				DispatcherType.ERROR);
		// A lower order runs earlier, so -199 places this filter ahead of the security filter
		// chain that Spring Boot registers at -100 by default, and security filters already see
		// the forwarded scheme and host.
		registration.setOrder(-199);
		return registration;
	}

	@Primary
	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
		// The CsrfTokenFilter is inserted right after BearerTokenAuthenticationFilter, so it runs
		// only after the bearer token has been processed. With sessions stateless and anonymous
		// authentication off, every request must carry its own token.
		return http.cors(AbstractHttpConfigurer::disable)
				.csrf(csrf -> csrf.disable().addFilterAfter(
						new CsrfTokenFilter(csrfTokenStore, loginAttemptService, netIpFilterService),
						BearerTokenAuthenticationFilter.class))
				.anonymous(AbstractHttpConfigurer::disable)
				.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
				.securityMatchers(matchers -> matchers.requestMatchers("/webapi/**"))
				.authorizeHttpRequests(authorize -> {
					authorize.requestMatchers(AUTH_WHITELIST).permitAll();
					authorize.requestMatchers("/webapi/**").access(licenseAuthenticationManager);
					authorize.requestMatchers("/api/**").hasRole("AAM_MUTE_API");
					authorize.requestMatchers("/vapix/**").hasRole("AAM_MUTE_API");
					authorize.anyRequest().access(licenseAuthenticationManager);
				})
				.oauth2ResourceServer(
						oauth2 -> {
							// The custom resolver decides where the token is read from. The custom
							// entry point answers failed authentication and gets the same shared
							// services as the CSRF filter.
							oauth2.opaqueToken(Customizer.withDefaults())
									.bearerTokenResolver(new CustomBearerTokenResolver()).authenticationEntryPoint(
											new CustomAuthenticationEntryPoint(loginAttemptService,
													netIpFilterService, csrfTokenStore));
						})
				.authenticationManager(
						new ProviderManager(new OpaqueTokenAuthenticationProvider(opaqueTokenIntrospector))).build();
	}

	/**
	 * This bean reads only the Authorization header, because form body parameters are also off by
	 * default in DefaultBearerTokenResolver. The chain above installs its own
	 * CustomBearerTokenResolver instead.
	 */
	@Bean
	public BearerTokenResolver getBearerTokenResolver() {
		DefaultBearerTokenResolver defaultBearerTokenResolver = new DefaultBearerTokenResolver();
		// parameter access_token is not accepted
		defaultBearerTokenResolver.setAllowUriQueryParameter(false);
		return defaultBearerTokenResolver;
	}
}
