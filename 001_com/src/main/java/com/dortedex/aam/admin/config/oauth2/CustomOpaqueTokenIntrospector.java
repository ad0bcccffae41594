/*
 * Validates opaque access tokens against the IAM introspection endpoint and adds permissions taken
 * from the local user and group tables. The introspection RestTemplate is set up once, during
 * construction, with basic authentication from the registered server client and a custom form
 * converter. Results are cached per token in the TOKENS cache. A scheduled task clears that whole
 * cache every ten seconds, so database permission changes reach a token within about that time. On
 * shutdown the server client is unregistered.
 */
package com.dortedex.aam.admin.config.oauth2;

import com.dortedex.aam.admin.api.json.IamClientData;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.service.oauth.IamClientService;
import com.dortedex.aam.admin.util.LoginAttemptService;
import com.dortedex.aam.admin.util.usermanagement.IamDataProvider;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Primary
@Component
public class CustomOpaqueTokenIntrospector extends SpringOpaqueTokenIntrospector {

	public static final String CACHE_NAME = "TOKENS";
	public final static String USER_REGISTERED = "userRegistered";
	private final IamClientService iamClientService;
	/**
	 * Spring injects a proxy bound to the current request, so getRemoteAddr reads the caller of
	 * whichever request triggered introspection.
	 */
	private final HttpServletRequest request;
	private final LoginAttemptService loginAttemptService;
	private final AamUserDao aamUserDao;
	private final AamGroupDao aamGroupDao;

	public CustomOpaqueTokenIntrospector(
			@Qualifier("introspectRestTemplate") RestTemplate restTemplate,
			IamDataProvider iamDataProvider, IamClientService iamClientService,
			HttpServletRequest request, LoginAttemptService loginAttemptService, AamUserDao aamUserDao,
			AamGroupDao aamGroupDao) {
		// configureRestTemplate must be static because it runs inside the super call, before any
		// instance field is set. It changes the injected RestTemplate in place.
		super(iamDataProvider.getIntrospectionUri(), configureRestTemplate(restTemplate, iamClientService));
		this.iamClientService = iamClientService;
		this.request = request;
		this.loginAttemptService = loginAttemptService;
		this.aamUserDao = aamUserDao;
		this.aamGroupDao = aamGroupDao;
	}

	// Introspects opaque tokens; the result is cached per token.
	// Adds the user permissions as authorities to the principal.
	// If neither the user nor any of his groups is present in DB, attribute userRegistered is set to false
	@Cacheable(value = CACHE_NAME, key = "#token")
	@Override
	public OAuth2AuthenticatedPrincipal introspect(String token) {
		// call the base class to do the actual introspection
		OAuth2AuthenticatedPrincipal principal = super.introspect(token);
		// Reached only when the base introspection accepted the token, since it throws otherwise.
		// On a cache hit this whole body is skipped, so the address's failed-login entry is
		// cleared only on a cache miss.
		try {
			loginAttemptService.deleteCacheEntry(request.getRemoteAddr());
		} catch (Exception e) {
			// Any failure, such as no request being bound to the thread, is only logged, so a
			// valid token is still accepted.
			log.error("Can not get the remote address");
		}
		List<GrantedAuthority> authorities = new ArrayList<>();
		// Copied into a mutable map so userRegistered can be added without touching the attributes
		// of the introspected principal.
		Map<String, Object> attributes = new HashMap<>(principal.getAttributes());

		Optional<AamUser> user = OauthPermissionUtil.getLoggedUser(principal.getAttributes(), aamUserDao, false);
		List<AamGroup> aamGroups = OauthPermissionUtil.getLoggedUserGroups(principal.getAttributes(), aamGroupDao);
		// check if the user or his belonging group is present in database
		if (user.isEmpty() && aamGroups.isEmpty()) {
			attributes.put(USER_REGISTERED, false);
		} else {
			Set<SecEPermission> userPermissions = OauthPermissionUtil.getUserPermissions(user.orElse(null), aamGroups);
			// Each permission becomes an authority named exactly by its enum constant, with no
			// prefix added.
			userPermissions.forEach(permission -> authorities.add(new SimpleGrantedAuthority(permission.name())));
			attributes.put(USER_REGISTERED, true);
		}
		// create our custom OAuth2AuthenticatedPrincipal object
		return new DefaultOAuth2AuthenticatedPrincipal(principal.getName(), attributes, authorities);
	}

	private static RestTemplate configureRestTemplate(RestTemplate restTemplate,
			IamClientService iamClientService) {
		IamClientData clientData = iamClientService.getServerClientData();
		// Every introspection call then sends the server client's id and secret as HTTP basic
		// credentials.
		restTemplate.getInterceptors().add(
				new BasicAuthenticationInterceptor(clientData.getClient_id(), clientData.getClient_secret()));
		List<HttpMessageConverter<?>> httpMessageConverters = restTemplate.getMessageConverters();
		// replace the default form converter with the custom one
		httpMessageConverters = httpMessageConverters.stream()
				.filter(httpMessageConverter -> !(httpMessageConverter instanceof AllEncompassingFormHttpMessageConverter))
				.collect(Collectors.toList());
		httpMessageConverters.addFirst(new CustomFormHttpMessageConverter());
		restTemplate.setMessageConverters(httpMessageConverters);
		return restTemplate;
	}

	/**
	 * The body is empty because the annotations do the work. Every cached token is cleared 500 ms
	 * after start, and again 10 seconds after each previous run ends.
	 */
	@Scheduled(initialDelay = 500, fixedDelay = 10_000)
	@CacheEvict(cacheNames = CACHE_NAME, allEntries = true)
	public void tokenCacheEvict() {
	}

	// unregisters the IAM server client on shutdown
	@PreDestroy
	public void destroyAnnotation() {
		iamClientService.unregisterServerClient();
	}

}
