/*
 * Tests EncryptUtils digest hashing and password encoding, and DigestHashPasswordEncoder. The
 * encoder is expected to match a raw password against a stored digest hash only once a request
 * with a Basic Authorization header is bound to the thread.
 */
package cz.nn.common.encrypt;

import cz.nn.common.spring.web.security.DigestHashPasswordEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EncryptUtilsTest {

    @AfterEach
    void tearDown() {
        // Clears the request bound to the thread so one test's request cannot leak into another
        // test run on the same thread.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void digestHashIsHa1OfRfc2617() {
        // the example of RFC 2617, section 3.5
        assertEquals("939e7578ed9e3c518a452acee763bce9",
                EncryptUtils.getDigestHash("Mufasa", "testrealm@host.com", "Circle Of Life"));
    }

    @Test
    void encodedPasswordIsBase64OfUtf8() {
        assertEquals("cGE6c3PDqQ==", EncryptUtils.encodePassword("pa:ssé"));
        // Decoding the output as UTF-8 gives the input back, including the colon and the accented
        // letter.
        assertEquals("pa:ssé", new String(Base64.getDecoder().decode(EncryptUtils.encodePassword("pa:ssé")),
                StandardCharsets.UTF_8));
    }

    @Test
    void basicPasswordMatchesStoredDigestHash() {
        // Built for user api, the same name that the request header below supplies.
        String stored = EncryptUtils.getDigestHash("api", "NnLibRealm", "secret");
        DigestHashPasswordEncoder encoder = new DigestHashPasswordEncoder();
        assertFalse(encoder.matches("secret", stored), "no request, no login");

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("api:secret".getBytes()));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertTrue(encoder.matches("secret", stored));
        assertFalse(encoder.matches("wrong", stored));
        // With the request still bound, encode of the raw password gives the same digest hash that
        // EncryptUtils produced.
        assertEquals(stored, encoder.encode("secret"));
    }
}
