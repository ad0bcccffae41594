package com.dortedex.aam.admin.config.oauth2;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

// Bean for storing and releasing CSRF tokens per access token
// Entries expire 60 minutes after being stored and can be invalidated explicitly
@Component
public class CsrfTokenStore {
	private final Cache<String, String> csrfTokenCache;

	public CsrfTokenStore() {
		csrfTokenCache = CacheBuilder.newBuilder()
				.expireAfterWrite(60, TimeUnit.MINUTES)
				.build();
	}

	/**
	 * Overwrites any earlier token for the same access token and restarts its 60-minute expiry.
	 */
	public void storeToken(String accessToken, String csrfToken) {
		csrfTokenCache.put(accessToken, csrfToken);
	}

	public String retrieveToken(String accessToken) {
		// Guava caches reject null keys, so a null access token returns null. Missing or expired
		// entries also give null.
		return (accessToken != null) ? csrfTokenCache.getIfPresent(accessToken) : null;
	}

	public void invalidateCsrfToken(String accessToken) {
		csrfTokenCache.invalidate(accessToken);
	}

}
