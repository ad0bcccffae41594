/*
 * Holds one entry of an error's parameterErrors; Validate fills it with the parameter name, the
 * formatted message, the code's key and the rejected value.
 */
package cz.nn.common.spring.web.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One rejected request parameter of an {@link AxisError}: its name, what is wrong with it and,
 * where known, the key of the rule it broke and the rejected value.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AxisParameterError {

    private String parameter;

    private String message;

    private String messageKey;

    /**
     * Left out of the JSON when null, as Validate.notNull always leaves it.
     */
    private String value;
}
