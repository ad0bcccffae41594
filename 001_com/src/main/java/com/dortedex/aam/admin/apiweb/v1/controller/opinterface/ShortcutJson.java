/*
 * Operator-interface shortcut with a name, description, type and one type-specific payload. The
 * payload is a web source for ONE_WAY and TWO_WAY, or a play-file payload for PLAY_FILE. Field
 * constraints check name length and presence of the type, and isValid ties the type to its
 * payload. @FieldNameConstants generates constants for the field names.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.opinterface;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.enums.OperatorInterfaceShortcutType;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class ShortcutJson extends DirtyFieldJson {

    @Schema(description = "Id of shortcut", accessMode = READ_ONLY)
    private Integer id;

    @Schema(description = "Name of shortcut", requiredMode = REQUIRED)
    @NotNull
    @Size(min = 1, max = 256)
    private String name;

    @Schema(description = "Description of shortcut", requiredMode = NOT_REQUIRED)
    @Size(max = 256)
    private String description;

    @Schema(description = "Type of shortcut", requiredMode = REQUIRED)
    @NotNull
    private OperatorInterfaceShortcutType type;

    @Schema(description = "Data for type ONE_WAY and TWO_WAY")
    @JsonInclude(NON_NULL)
    private OpInterfaceJson webSource;

    @Schema(description = "Data for type PLAY_FILE")
    @JsonInclude(NON_NULL)
    private PlayFileJson playFile;

    /**
     * Because && binds tighter than ||, the check reads type set and (one/two-way with webSource,
     * or PLAY_FILE with playFile). For example, TWO_WAY with only playFile set fails with "Invalid
     * data". An extra payload of the other kind is not rejected. The null check also keeps the
     * equals calls from failing.
     */
    @AssertTrue(message = "Invalid data")
    protected boolean isValid() {
        // a missing type is reported by @NotNull
        return type != null && ((type.equals(OperatorInterfaceShortcutType.ONE_WAY) || type.equals(OperatorInterfaceShortcutType.TWO_WAY)) && webSource != null
                || type.equals(OperatorInterfaceShortcutType.PLAY_FILE) && playFile != null);
    }
}
