/*
 * Central Spring exception advice for REST controllers. Each validation handler flattens its
 * framework's errors into AxisParameterError entries that carry the parameter name, the message
 * and the rejected value as text. All of them go through validationFailed, which picks the status,
 * strips the status prefixes and builds one AxisError. AxisErrorException responses pass through
 * as they were built, including ones found in a ValidationException's cause chain.
 */
package cz.nn.common.spring.web.error;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

/**
 * Answers {@link AxisErrorException} with its {@link AxisErrorResponse} and status, and failed
 * bean validation (@Valid bodies, constrained method parameters) with an AxisErrorResponse of
 * key REQUEST_DATA_INVALID listing each violation as a parameter error. A validator may choose the
 * status by starting its message with "&lt;httpErrorStatus=404&gt; "; the prefix is cut from the
 * message, and without one the status is 400.
 */
@Slf4j
@RestControllerAdvice
public class AxisErrorHandler {

    /**
     * Leading blanks, exactly three digits and trailing blanks: "  <httpErrorStatus=409> Name
     * taken" gives 409 and leaves "Name taken".
     */
    private static final Pattern STATUS_PREFIX = Pattern.compile("^\\s*<httpErrorStatus=(\\d{3})>\\s*");

    @ExceptionHandler(AxisErrorException.class)
    public ResponseEntity<AxisErrorResponse> handleAxisError(AxisErrorException ex) {
        AxisErrorResponse response = ex.getAxisErrorResponse();
        log.info("Request failed with {}: {}", response.getStatus(), response.getError());
        // The status comes from the response itself, as it was prepared by the code that threw.
        return ResponseEntity.status(response.getStatus()).body(response);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<AxisErrorResponse> handleBodyValidation(MethodArgumentNotValidException ex) {
        List<AxisParameterError> errors = new ArrayList<>();
        // Field errors come first, then object-level errors, which are named after the object and
        // have no rejected value.
        ex.getBindingResult().getFieldErrors().forEach(fieldError -> errors.add(toParameterError(fieldError)));
        ex.getBindingResult().getGlobalErrors().forEach(error ->
                errors.add(new AxisParameterError(error.getObjectName(), error.getDefaultMessage(), null, null)));
        return validationFailed(errors);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<AxisErrorResponse> handleConstraintViolation(ConstraintViolationException ex) {
        List<AxisParameterError> errors = new ArrayList<>();
        for (ConstraintViolation<?> violation : ex.getConstraintViolations()) {
            // Only the last path node is kept, and the invalid value is turned into text, with
            // null staying null.
            errors.add(new AxisParameterError(lastNode(violation.getPropertyPath().toString()),
                    violation.getMessage(), null, violation.getInvalidValue() == null ? null
                    : String.valueOf(violation.getInvalidValue())));
        }
        return validationFailed(errors);
    }

    @ExceptionHandler(HandlerMethodValidationException.class)
    public ResponseEntity<AxisErrorResponse> handleMethodValidation(HandlerMethodValidationException ex) {
        List<AxisParameterError> errors = new ArrayList<>();
        // A nested bean field fails as a FieldError under its own name; any other failure names
        // the method parameter and carries the whole argument as text.
        ex.getParameterValidationResults().forEach(result -> {
            String parameter = result.getMethodParameter().getParameterName();
            for (MessageSourceResolvable error : result.getResolvableErrors()) {
                if (error instanceof FieldError fieldError) {
                    errors.add(toParameterError(fieldError));
                } else {
                    errors.add(new AxisParameterError(parameter, error.getDefaultMessage(), null,
                            result.getArgument() == null ? null : String.valueOf(result.getArgument())));
                }
            }
        });
        // Cross-parameter errors belong to no single parameter, so they have a null name and
        // appear in the details by their message alone.
        ex.getCrossParameterValidationResults().forEach(error ->
                errors.add(new AxisParameterError(null, error.getDefaultMessage(), null, null)));
        return validationFailed(errors);
    }

    /**
     * A validator that throws AxisErrorException reaches here wrapped by the validation provider;
     * the inner error is answered as if thrown directly.
     */
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<AxisErrorResponse> handleValidationException(ValidationException ex) {
        // The whole cause chain is searched, and the first AxisErrorException found answers the
        // request.
        for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof AxisErrorException axisErrorException) {
                return handleAxisError(axisErrorException);
            }
        }
        // Without one, the original exception is rethrown unchanged.
        throw ex;
    }

    private static AxisParameterError toParameterError(FieldError fieldError) {
        return new AxisParameterError(fieldError.getField(), fieldError.getDefaultMessage(), null,
                fieldError.getRejectedValue() == null ? null : String.valueOf(fieldError.getRejectedValue()));
    }

    private static ResponseEntity<AxisErrorResponse> validationFailed(List<AxisParameterError> errors) {
        // 400 unless some message carries a status prefix.
        int status = HttpStatus.BAD_REQUEST.value();
        boolean statusChosen = false;
        for (AxisParameterError error : errors) {
            // Errors without a message cannot carry a prefix and are left as they are.
            if (error.getMessage() == null) {
                continue;
            }
            Matcher matcher = STATUS_PREFIX.matcher(error.getMessage());
            if (matcher.find()) {
                // Only the first prefixed message sets the status, but every prefix is stripped:
                // 404 followed by 409 gives 404, with both messages cleaned.
                if (!statusChosen) {
                    status = Integer.parseInt(matcher.group(1));
                    statusChosen = true;
                }
                error.setMessage(error.getMessage().substring(matcher.end()));
            }
        }
        // Built after the stripping, so no prefix reaches the summary: name and size errors give
        // "name: must not be blank; size: too large".
        String details = errors.stream().map(error -> error.getParameter() == null ? error.getMessage()
                : error.getParameter() + ": " + error.getMessage()).collect(Collectors.joining("; "));
        AxisError error = new AxisError(status, GeneralExceptionCodes.REQUEST_DATA_INVALID.getKey(),
                GeneralExceptionCodes.REQUEST_DATA_INVALID.getMessage() + ": " + details);
        // The cleaned errors are also attached one by one as the parameterErrors of the single
        // AxisError.
        errors.forEach(error::addParameterError);
        log.info("Request validation failed with {}: {}", status, error.getMessage());
        return ResponseEntity.status(status).body(new AxisErrorResponse(error));
    }

    /**
     * "loadCertificate.certId" gives "certId", "update.arg1.name" gives "name".
     */
    private static String lastNode(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path : path.substring(dot + 1);
    }
}
