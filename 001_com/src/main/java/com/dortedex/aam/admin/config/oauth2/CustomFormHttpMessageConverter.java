/*
 * Narrows Spring's form converter to url-encoded UTF-8 forms. write falls back to that type when
 * the caller gives no content type or a different one.
 */
package com.dortedex.aam.admin.config.oauth2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * Form converter for the OAuth2 requests, which are application/x-www-form-urlencoded only: it
 * reads and writes url-encoded forms in UTF-8 and never multipart. A form whose values are not
 * strings (MultiValueMap&lt;String, Object&gt;) is written url-encoded too, each value as its
 * text, where the standard converter would turn it into multipart when no content type is given.
 */
public class CustomFormHttpMessageConverter extends FormHttpMessageConverter {

    public CustomFormHttpMessageConverter() {
        setCharset(StandardCharsets.UTF_8);
        // Replacing the supported types removes multipart from what canRead and canWrite accept.
        setSupportedMediaTypes(List.of(MediaType.APPLICATION_FORM_URLENCODED));
    }

    @Override
    public void write(MultiValueMap<String, ?> map, MediaType contentType, HttpOutputMessage outputMessage) throws IOException {
        // A url-encoded type with parameters, such as a charset, is kept as given. Null or any
        // other type, e.g. multipart/form-data, becomes plain application/x-www-form-urlencoded.
        MediaType formType = contentType != null && MediaType.APPLICATION_FORM_URLENCODED.includes(contentType)
                ? contentType : MediaType.APPLICATION_FORM_URLENCODED;
        super.write(map, formType, outputMessage);
    }
}
