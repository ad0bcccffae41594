/*
 * Two static, stateless conversions of a password: an MD5 digest for HTTP digest checks and a
 * reversible Base64 encoding.
 */
package cz.nn.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Password forms stored for the engine and for HTTP digest authentication.
 */
public final class EncryptUtils {

    private EncryptUtils() {
    }

    /**
     * HA1 of HTTP digest authentication (RFC 2617): the lower-case hex MD5 of
     * "login:realm:password", the value a digest user's password is checked against. A null part
     * is written as "null".
     */
    public static String getDigestHash(String login, String realm, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // For example, login admin, realm test and password secret hash the UTF-8 bytes of
            // "admin:test:secret" to 32 hex characters.
            byte[] hash = md5.digest((login + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException ex) {
            // Reached only if the platform has no MD5; the checked exception is wrapped as an
            // unchecked one.
            throw new IllegalStateException("MD5 is not available", ex);
        }
    }

    /**
     * Form of a password the engine must send on to a remote server (the credentials of a SIP
     * trunk in sec_user_clients): Base64 of its UTF-8 bytes. It keeps the password out of plain
     * sight and lets the engine recover it; it is an encoding, not a secret. Null stays null.
     */
    public static String encodePassword(String password) {
        // For example, "abc" becomes "YWJj", and Base64.getDecoder() turns it back.
        return password == null ? null : Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }
}
