/*
 * decrypt Base64-decodes the input, takes the first 8 bytes as the salt, derives the key from the
 * password, salt and iteration count, and returns the rest decrypted as UTF-8 text. The password
 * is looked up on every call, so it must be set before decrypt, not before construction.
 */
package net.veltano.neo.geppaequo.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Decrypts text encrypted with the JDK's PBEWithMD5AndDES: the input is Base64 of an 8-byte
 * salt followed by the cipher text, made with 1000 iterations. The password is read from the
 * system property geppaequo.crypto.password, else from the environment variable
 * GEPPAEQUO_CRYPTO_PASSWORD.
 */
public class CodecPBEWithMD5AndDES {

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final int SALT_LENGTH = 8;
    private static final int ITERATIONS = 1000;
    private static final String PASSWORD_PROPERTY = "geppaequo.crypto.password";
    private static final String PASSWORD_VARIABLE = "GEPPAEQUO_CRYPTO_PASSWORD";

    public String decrypt(char[] encrypted) throws GeneralSecurityException {
        // Input that is not valid Base64 throws IllegalArgumentException, not
        // GeneralSecurityException.
        byte[] input = Base64.getDecoder().decode(new String(encrypted));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password())),
                    new PBEParameterSpec(Arrays.copyOf(input, SALT_LENGTH), ITERATIONS));
        // For 24 decoded bytes, bytes 8 to 23 are decrypted. A wrong password or salt usually
        // fails the padding check with BadPaddingException.
        return new String(cipher.doFinal(input, SALT_LENGTH, input.length - SALT_LENGTH), StandardCharsets.UTF_8);
    }

    private static char[] password() {
        // The system property wins; the environment variable is read even when the property is
        // set.
        String password = System.getProperty(PASSWORD_PROPERTY, System.getenv(PASSWORD_VARIABLE));
        if (password == null) {
            throw new IllegalStateException("no password: set the system property " + PASSWORD_PROPERTY
                    + " or the environment variable " + PASSWORD_VARIABLE);
        }
        return password.toCharArray();
    }
}
