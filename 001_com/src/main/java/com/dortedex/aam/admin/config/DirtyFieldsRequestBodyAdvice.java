/*
 * Runs before a controller's request body is read. For a target type that implements
 * DirtyFieldJson, it reads the whole body into memory and has DirtyFieldsUtil rewrite it. The
 * converter then gets a new message over the rewritten bytes, with the original headers. Other
 * targets pass through unchanged.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.util.DirtyFieldsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * Marks the members that a request body sends: a body read into a {@link DirtyFieldJson} type is
 * rewritten by {@link DirtyFieldsUtil} before it is read, so that isDirtyField tells a member left
 * out from one sent as null or false.
 */
@ControllerAdvice
public class DirtyFieldsRequestBodyAdvice extends RequestBodyAdviceAdapter {

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) {
        // Only a plain Class target matches; a generic target such as a List of some JSON type is
        // a ParameterizedType, so its body is not rewritten.
        return targetType instanceof Class<?> type && DirtyFieldJson.class.isAssignableFrom(type);
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
            Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        // The body stream can be read only once, so the bytes are buffered and served from a new
        // stream; the original message is not used after this.
        byte[] body = inputMessage.getBody().readAllBytes();
        // An empty body skips the rewrite and is passed on empty, so the converter handles a
        // missing body as it would without this advice.
        if (body.length == 0) {
            return message(new ByteArrayInputStream(body), inputMessage.getHeaders());
        }
        // The cast holds because supports admits only Class targets.
        byte[] marked = DirtyFieldsUtil.getUpdatedBodyWithDirtyFields(body, (Class<?>) targetType);
        return message(new ByteArrayInputStream(marked), inputMessage.getHeaders());
    }

    /**
     * Wraps the buffered stream and the original headers as a fresh HttpInputMessage; every call
     * to getBody returns the same stream object.
     */
    private static HttpInputMessage message(InputStream body, HttpHeaders headers) {
        return new HttpInputMessage() {
            @Override
            public InputStream getBody() {
                return body;
            }

            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
        };
    }
}
