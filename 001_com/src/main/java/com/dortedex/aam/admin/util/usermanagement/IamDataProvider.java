/*
 * Builds the full addresses of the IAM endpoints from one configured base address. The constructor
 * normalises the base once, and every getter appends its fixed path to it, so all the addresses
 * share the same host and prefix.
 */
package com.dortedex.aam.admin.util.usermanagement;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Addresses of the endpoints of the IAM, the outside OAuth2 service that signs users in. The
 * IAM's base address is the setting app.iam.url (e.g. http://localhost:9443); the endpoints are
 * below it: /oauth2/authorize, /oauth2/authorize/handle, /oauth2/token, /oauth2/introspect,
 * /oauth2/revoke and /oauth2/register (client registration, RFC 7591; one client is
 * /oauth2/register/{client_id}).
 */
@Component
public class IamDataProvider {

    private static final String AUTHORIZE_PATH = "/oauth2/authorize";
    private static final String AUTHORIZE_HANDLE_PATH = "/oauth2/authorize/handle";
    private static final String TOKEN_PATH = "/oauth2/token";
    private static final String INTROSPECTION_PATH = "/oauth2/introspect";
    private static final String REVOKE_PATH = "/oauth2/revoke";
    private static final String REGISTRATION_PATH = "/oauth2/register";

    /**
     * Stored without a trailing slash, so appending a path that starts with "/" never produces a
     * double slash.
     */
    private final String baseUrl;

    public IamDataProvider(@Value("${app.iam.url}") String baseUrl) {
        // Only one trailing slash is removed: "x/" becomes "x", but "x//" becomes "x/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * The authorization endpoint with the request's parameters as its query.
     */
    public String getAuthorizeUri(MultiValueMap<String, String> parameters) {
        // Every parameter becomes a query parameter, repeated once for each of its values, and
        // encode() percent-encodes them when the string is built.
        return UriComponentsBuilder.fromUriString(baseUrl + AUTHORIZE_PATH)
                .queryParams(parameters)
                .encode()
                .toUriString();
    }

    public String getAuthorizeHandleUri() {
        // The remaining endpoints carry no query, so plain concatenation is enough.
        return baseUrl + AUTHORIZE_HANDLE_PATH;
    }

    public String getTokenUri() {
        return baseUrl + TOKEN_PATH;
    }

    public String getIntrospectionUri() {
        return baseUrl + INTROSPECTION_PATH;
    }

    public String getRevokeUri() {
        return baseUrl + REVOKE_PATH;
    }

    public String getRegistrationUri() {
        return baseUrl + REGISTRATION_PATH;
    }
}
