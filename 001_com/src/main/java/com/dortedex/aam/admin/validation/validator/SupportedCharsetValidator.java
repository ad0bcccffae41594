package com.dortedex.aam.admin.validation.validator;

import com.dortedex.aam.admin.validation.annotation.SupportedCharset;

import jakarta.annotation.Nullable;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Accepts a string when every character can be encoded by at least one of the annotation's
 * charsets; different characters may rely on different charsets.
 */
@Slf4j
public class SupportedCharsetValidator implements ConstraintValidator<SupportedCharset, String> {
    private SupportedCharset constraintAnnotation;

    @Override
    public void initialize(final SupportedCharset constraintAnnotation) {
        this.constraintAnnotation = constraintAnnotation;
        ConstraintValidator.super.initialize(constraintAnnotation);
    }

    @Override
    public boolean isValid(@Nullable final String value, final ConstraintValidatorContext context) {
        // A null value passes only when the annotation does not mark it required.
        if (value != null) {
            return isEncodable(value, constraintAnnotation.supportedCharset());
        } else {
            return !constraintAnnotation.required();
        }
    }

    /**
     * Checks if given string is encodable in specified character sets
     *
     * @param text           the string to check
     * @param charsetName    is an array of strings that represent character set names
     * @return true if the string is encodable in specified character sets, false otherwise
     */
    private static boolean isEncodable(final String text, final String[] charsetName) {
        // Encoders are rebuilt on each call, so no encoder state carries over between validations.
        // An unknown charset name makes Charset.forName throw instead of failing validation.
        List<CharsetEncoder> encoders = prepareEncoders(charsetName);
        CharBuffer charBuffer = CharBuffer.wrap(text);
        // An empty string never enters the loop and is accepted.
        while(!charBuffer.isEmpty()) {
            final char ch = charBuffer.get();
            if (!isValid(ch, encoders)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create list of encoders based on given character sets
     *
     * @param charsetNames    is an array of strings that represent character set names
     * @return Returns list of CharsetEncoders
     */
    private static List<CharsetEncoder> prepareEncoders(final String[] charsetNames) {
        List<CharsetEncoder> encoders = new ArrayList<>();
        for (String charsetName : charsetNames) {
            Charset charset = Charset.forName(charsetName);
            encoders.add(charset.newEncoder());
        }
        return encoders;
    }

    /**
     * Check if character is valid (encodable) in one of the charset encoders
     *
     * @param character    character which is checked
     * @param encoders     list of CharsetEncoders
     * @return Returns true if character is encodable in at least one charset, otherwise returns false
     */
    private static boolean isValid(final char character, final List<CharsetEncoder> encoders) {
        for (CharsetEncoder encoder : encoders) {
            try {
                // Encoders from newEncoder report unmappable input, so encode throws rather than
                // substituting a replacement.
                encoder.encode(CharBuffer.wrap(new char[]{character}));
                return true;
            } catch (CharacterCodingException ex) {
                /* ignore it */
            }
        }
        // With no charsets configured every character ends here, so only the empty string is
        // valid.
        return false;
    }
}
