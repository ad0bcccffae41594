/*
 * Single Spring bean with one method that maps a Throwable and the failing request to a
 * ServerResponse, logging every failure at info level.
 */
package com.dortedex.aam.admin.apisite.error;

import cz.nn.common.spring.web.error.AxisErrorResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.function.ServerRequest;
import org.springframework.web.servlet.function.ServerResponse;

/**
 * Error answers of the site routers: a ResponseStatusException becomes its status with an
 * AxisErrorResponse body, {"error": {"code": status, "message": reason}}; any other error becomes
 * 500.
 */
@Slf4j
@Component
public class ExceptionHandler {

    public ServerResponse handleException(Throwable throwable, ServerRequest request) {
        // Starts from 500 and the exception's own message; only a ResponseStatusException
        // overrides either.
        int status = HttpStatus.INTERNAL_SERVER_ERROR.value();
        String message = throwable.getMessage();
        if (throwable instanceof ResponseStatusException responseStatusException) {
            status = responseStatusException.getStatusCode().value();
            // A null reason keeps the getMessage() text instead of writing null into the body. For
            // example, new ResponseStatusException(NOT_FOUND) still answers 404 with a message.
            if (responseStatusException.getReason() != null) {
                message = responseStatusException.getReason();
            }
        }
        // Logs at info level with no stack trace for every status, 500 included.
        log.info("Request {} {} failed with {}: {}", request.method(), request.path(), status, message);
        return ServerResponse.status(status).body(new AxisErrorResponse(message, status));
    }
}
