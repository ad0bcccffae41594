/*
 * Lets a Spring Security PasswordEncoder check basic-authentication passwords against stored
 * digest hashes. Both encode and matches read the login from the Authorization header of the
 * request bound to the current thread and hash login, realm and password together; matches then
 * compares that result with the stored value. It can therefore recognise a password only while a
 * servlet request with basic credentials is being handled on the calling thread.
 */
package cz.nn.common.spring.web.security;

import cz.nn.common.encrypt.EncryptUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.springframework.http.HttpHeaders;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Checks a password given with HTTP basic authentication against a stored digest hash (HA1 of
 * login, {@link SecurityServiceConfig#DIGEST_REALM} and password), so that API users whose store
 * keeps only digest hashes can also sign in with basic authentication. A hash needs the login,
 * which a PasswordEncoder is not given; it is taken from the basic credentials of the request
 * being authenticated.
 */
public class DigestHashPasswordEncoder implements PasswordEncoder {

    /**
     * Matched without regard to case, so a header starting "basic " is accepted too.
     */
    private static final String BASIC = "Basic ";

    /**
     * The digest hash of the password for the login of the request's basic credentials, or for an
     * empty login outside such a request. Stored hashes are made with
     * EncryptUtils.getDigestHash(login, realm, password).
     */
    @Override
    public String encode(CharSequence rawPassword) {
        String login = currentBasicLogin();
        return EncryptUtils.getDigestHash(login == null ? "" : login, SecurityServiceConfig.DIGEST_REALM,
                rawPassword.toString());
    }

    /**
     * False outside a request with basic credentials.
     */
    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        String login = currentBasicLogin();
        // A null login means there are no usable basic credentials, so no stored hash can match.
        if (rawPassword == null || encodedPassword == null || login == null) {
            return false;
        }
        String hash = EncryptUtils.getDigestHash(login, SecurityServiceConfig.DIGEST_REALM, rawPassword.toString());
        // MessageDigest.isEqual does not stop at the first differing byte. Only the stored hash is
        // lowercased; the computed one is compared as it is.
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                encodedPassword.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    private static String currentBasicLogin() {
        // Outside a servlet request, for example on a background thread, there are no
        // ServletRequestAttributes and the login is null.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
            return null;
        }
        HttpServletRequest request = attributes.getRequest();
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return null;
        }
        try {
            String credentials = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()),
                    StandardCharsets.UTF_8);
            // The first colon ends the login, so "admin:pa:ss" gives the login "admin".
            // Credentials without a colon give null, and so does invalid Base64 below.
            int colon = credentials.indexOf(':');
            return colon < 0 ? null : credentials.substring(0, colon);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
