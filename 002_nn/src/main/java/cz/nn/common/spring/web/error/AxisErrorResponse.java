/*
 * Wraps one AxisError as the JSON error body and derives the HTTP status to answer with from that
 * error's code, so a handler takes the body and the status from the same object.
 */
package cz.nn.common.spring.web.error;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.http.HttpStatus;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Body of every error answer: {"error": {"code": 404, "messageKey": ..., "message": ...}}. The
 * HTTP status of the answer is error.code.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class AxisErrorResponse {

    private AxisError error;

    public AxisErrorResponse(AxisError error) {
        this.error = error;
    }

    /**
     * An error without a key, for messages that are not one of the error codes.
     */
    public AxisErrorResponse(String message, int status) {
        // The status becomes the error's code and the key stays null, so clients get only the
        // plain message.
        this(new AxisError(status, null, message));
    }

    public AxisErrorResponse(String message, HttpStatus status) {
        this(message, status.value());
    }

    /**
     * The status to answer with; 500 when the error has none.
     */
    @JsonIgnore
    public int getStatus() {
        // Also gives 500 when error itself is null, which the no-argument constructor leaves it
        // as.
        return error != null && error.getCode() != null ? error.getCode() : HttpStatus.INTERNAL_SERVER_ERROR.value();
    }
}
