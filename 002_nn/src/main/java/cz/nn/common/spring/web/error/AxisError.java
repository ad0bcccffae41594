/*
 * Plain JSON bean: Lombok supplies the accessors and the no-argument constructor, and NON_EMPTY
 * leaves null fields and empty lists out of the serialized error.
 */
package cz.nn.common.spring.web.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The error inside an {@link AxisErrorResponse}. code is the HTTP status the response is sent
 * with; messageKey names the error for clients that translate it, params are the values its
 * message was filled with.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AxisError {

    @Schema(description = "HTTP status code", example = "404")
    private Integer code;

    @Schema(description = "Key of the error", example = "axis.aam.zone.not.exists")
    private String messageKey;

    @Schema(description = "Error message in English")
    private String message;

    /**
     * Starts empty instead of null, so adding never fails and an unused list is left out of the
     * JSON.
     */
    @Schema(description = "Values the message was filled with")
    private List<String> params = new ArrayList<>();

    @Schema(description = "Rejected request parameters")
    private List<AxisParameterError> parameterErrors = new ArrayList<>();

    /**
     * Leaves params and parameterErrors as their empty lists.
     */
    public AxisError(Integer code, String messageKey, String message) {
        this.code = code;
        this.messageKey = messageKey;
        this.message = message;
    }

    /**
     * Shorthand for a parameter error without a key or a rejected value.
     */
    public void addParameterError(String parameter, String message) {
        parameterErrors.add(new AxisParameterError(parameter, message, null, null));
    }

    public void addParameterError(AxisParameterError parameterError) {
        parameterErrors.add(parameterError);
    }
}
