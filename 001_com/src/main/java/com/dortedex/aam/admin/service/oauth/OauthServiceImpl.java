/*
 * Relays OAuth calls from the browser to IAM endpoints as form posts or a GET and turns IAM error
 * statuses into ordinary responses carrying IAM's body and status. On a successful token call it
 * sets the access and refresh tokens as HttpOnly cookies and issues a script-readable CSRF cookie,
 * whose value is stored in CsrfTokenStore under the access token. Token refresh and revoke fall
 * back to those cookies when the token is not in the parameters. A token call without a refresh
 * token is logged as a login. Revoke logs a logout and drops the stored CSRF token before calling
 * IAM.
 */
package com.dortedex.aam.admin.service.oauth;

import com.dortedex.aam.admin.config.oauth2.CsrfTokenStore;
import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamUserLoginHistoryDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.LoginLogUtil;
import com.dortedex.aam.admin.util.usermanagement.IamDataProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class OauthServiceImpl implements OauthService {
    private final RestTemplate restTemplate;
    /**
     * Revoke calls go through the bean qualified as revokeRestTemplate; all other IAM calls use
     * the default RestTemplate.
     */
    private final RestTemplate revokeRestTemplate;
    private final IamDataProvider iamDataProvider;
    private final AamUserDao aamUserDao;
    private final CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector;
    private final SecUsersDao secUsersDao;
    private final SecRoleMapsDao secRoleMapsDao;
    private final UserManagementService userManagementService;
    private final AamUserLoginHistoryDao aamUserLoginHistoryDao;
    /**
     * Links each issued access token to its CSRF value: addCookies writes entries and revoke
     * invalidates them.
     */
    private final CsrfTokenStore csrfTokenStore;

    public OauthServiceImpl(RestTemplate restTemplate,
                            IamDataProvider iamDataProvider,
                            @Qualifier("revokeRestTemplate") RestTemplate revokeRestTemplate,
                            AamUserDao aamUserDao,
                            CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector,
                            SecUsersDao secUsersDao,
                            SecRoleMapsDao secRoleMapsDao,
                            UserManagementService userManagementService,
                            AamUserLoginHistoryDao aamUserLoginHistoryDao, CsrfTokenStore csrfTokenStore) {
        this.restTemplate = restTemplate;
        this.iamDataProvider = iamDataProvider;
        this.revokeRestTemplate = revokeRestTemplate;
        this.aamUserDao = aamUserDao;
        this.customOpaqueTokenIntrospector = customOpaqueTokenIntrospector;
        this.secUsersDao = secUsersDao;
        this.secRoleMapsDao = secRoleMapsDao;
        this.userManagementService = userManagementService;
        this.aamUserLoginHistoryDao = aamUserLoginHistoryDao;
        this.csrfTokenStore = csrfTokenStore;
    }
    /**
     * Forwards the form parameters to IAM's authorize-handle URI and returns the body as a String.
     * Only HttpStatusCodeException is mapped to a response, so I/O failures still propagate.
     */
    @Override
    public ResponseEntity<?> authorizeHandle(MultiValueMap<String, Object> paramMap) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(paramMap, headers);
        try {
            return restTemplate.postForEntity(URI.create(iamDataProvider.getAuthorizeHandleUri()), request, String.class);
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        }
    }

    @Override
    public ResponseEntity<?> authorize(MultiValueMap<String, String> paramMap) {
        try {
            // The full authorize URI, query included, is built by iamDataProvider from the
            // parameters; IAM's reply is returned unchanged.
            return restTemplate.getForEntity(URI.create(iamDataProvider.getAuthorizeUri(paramMap)), String.class);
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        }
    }

    @Override
    public ResponseEntity<?> token(MultiValueMap<String, String> paramMap, HttpServletRequest servletRequest, HttpServletResponse response) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        // REFRESH TOKEN EXTRACTION
        if (paramMap.containsKey("grant_type")) {
            // contains checks the list of grant_type values, so this matches when any value is
            // exactly refresh_token.
            if (paramMap.get("grant_type").contains("refresh_token")) {
                if (!paramMap.containsKey("refresh_token")) {
                    // The value is added even when no refresh-token cookie exists, in which case
                    // it is null. The key then exists, so the login check below also skips this
                    // request.
                    String refreshToken = extractTokenFromCookie(servletRequest, "refresh-token");
                    paramMap.add("refresh_token", refreshToken);
                }
            }
        }

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(paramMap, headers);

        try {
            // The parameters, including any refresh token taken from the cookie, are sent as a
            // form post.
            ResponseEntity<?> iamResponse = restTemplate.exchange(iamDataProvider.getTokenUri(), HttpMethod.POST, request, String.class);
            if (iamResponse.getStatusCode().is2xxSuccessful()) {
                String accessToken = getAttrFromResponse(iamResponse, "access_token");
                String refreshToken = getAttrFromResponse(iamResponse, "refresh_token");
                // Only a request without refresh_token, such as a first code exchange, is logged
                // as a LOGIN. Refreshes set new cookies without adding a login entry.
                if (!paramMap.containsKey("refresh_token")) {
                    LoginLogUtil.log(
                            NetspkEAamUserEvent.LOGIN,
                            accessToken,
                            customOpaqueTokenIntrospector,
                            aamUserLoginHistoryDao,
                            secUsersDao,
                            aamUserDao,
                            secRoleMapsDao,
                            userManagementService
                    );
                }

                // Cookies and the CSRF entry are written only for 2xx replies.
                addCookies(response, accessToken, refreshToken);
            }
            // IAM's JSON body, tokens included, is passed back to the caller as is.
            return iamResponse;
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        }
    }

    @Override
    public ResponseEntity<?> revoke(MultiValueMap<String, Object> paramMap, HttpServletRequest servletRequest) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);


        // Unlike token(), the cookie value is added only when present, so a request with neither a
        // token parameter nor a cookie is posted without a token.
        if (!paramMap.containsKey("token")) {
            String accessToken = extractTokenFromCookie(servletRequest, "access-token");
            if (accessToken != null) {
                paramMap.add("token", accessToken);
            }
        }

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<>(paramMap, headers);
        try {
            if (paramMap.containsKey("token")) {
                // toSingleValueMap keeps the first value, so with several token values only the
                // first is logged and invalidated.
                String accessToken = paramMap.toSingleValueMap().get("token").toString();
                // The logout entry and CSRF invalidation happen before IAM is called, so they stay
                // in effect even if the revoke call then fails.
                LoginLogUtil.log(
                        NetspkEAamUserEvent.LOGOUT,
                        accessToken,
                        customOpaqueTokenIntrospector,
                        aamUserLoginHistoryDao,
                        secUsersDao,
                        aamUserDao,
                        secRoleMapsDao,
                        userManagementService
                );
                csrfTokenStore.invalidateCsrfToken(accessToken);
            }

            return revokeRestTemplate.postForEntity(URI.create(iamDataProvider.getRevokeUri()), request, String.class);
        } catch (HttpStatusCodeException e) {
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        }
    }

    /**
     * Extract attribute from response
     *
     * @param response iam response
     * @param name     attribute name
     * @return attribute value as string
     */
    private String getAttrFromResponse(ResponseEntity<?> response, String name) {
        // The body is parsed again on each call, so token() parses the same JSON twice. A null
        // body throws NullPointerException, which is not caught below.
        Map<String, Object> result;
        try {
            result = new ObjectMapper().readValue(
                    Objects.requireNonNull(response.getBody()).toString(),
                    new TypeReference<Map<String, Object>>() {
                    });
        } catch (JsonProcessingException e) {
            // Parse failures give null. A parsed body without the attribute also gives null.
            return null;
        }
        // Non-string values are converted to text; for example, a body of {"expires_in":3600} and
        // the name expires_in give "3600".
        return Objects.toString(result.get(name), null);
    }

    /**
     * Extract cookie from request
     *
     * @param req  request
     * @param name of cookie
     * @return string of cookie
     */
    private String extractTokenFromCookie(HttpServletRequest req, String name) {
        // getCookies returns null when the request has no cookies, hence the guard; the first
        // cookie whose name matches wins.
        if (req.getCookies() != null) {
            for (Cookie c : req.getCookies()) {
                if (c.getName().equals(name)) {
                    return c.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Add access and refresh tokens to cookies
     *
     * @param response     response
     * @param accessToken  access token
     * @param refreshToken refresh token
     */
    private void addCookies(HttpServletResponse response, String accessToken, String refreshToken) {
        ResponseCookie accessCookie;

        // No max age is set, so the cookie has no Max-Age attribute; Secure, HttpOnly and SameSite
        // Strict keep it off plain HTTP, away from scripts and out of cross-site requests.
        accessCookie = ResponseCookie.from("access-token", accessToken)
                .httpOnly(true)
                .secure(true)
                .path("/")
                .sameSite(org.springframework.boot.web.server.Cookie.SameSite.STRICT.attributeValue())
                .build();
        response.addHeader(HttpHeaders.SET_COOKIE, accessCookie.toString());

        // A grant answered without a refresh token keeps the stored refresh cookie.
        if (refreshToken != null) {
            ResponseCookie refreshCookie = ResponseCookie.from("refresh-token", refreshToken)
                    .httpOnly(true)
                    .secure(true)
                    .path("/")
                    .sameSite(org.springframework.boot.web.server.Cookie.SameSite.STRICT.attributeValue())
                    .build();
            response.addHeader(HttpHeaders.SET_COOKIE, refreshCookie.toString());
        }

        // A new random CSRF value is issued on each successful token call, so a refresh stores a
        // fresh value under the new access token.
        String csrfToken = UUID.randomUUID().toString();
        // HttpOnly is false, so page scripts can read this value, unlike the two token cookies.
        ResponseCookie csrfCookie = ResponseCookie.from("csrf-token", csrfToken)
                .httpOnly(false)
                .secure(true)
                .path("/")
                .sameSite(org.springframework.boot.web.server.Cookie.SameSite.STRICT.attributeValue())
                .build();

        response.addHeader(HttpHeaders.SET_COOKIE, csrfCookie.toString());
        // The store key is the access token, the same key revoke later passes to
        // invalidateCsrfToken.
        csrfTokenStore.storeToken(accessToken, csrfToken);
    }

}
