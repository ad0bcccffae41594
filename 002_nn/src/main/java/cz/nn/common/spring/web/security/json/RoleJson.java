/*
 * Describes a role as the web API returns it, with its id, name and default flag.
 */
package cz.nn.common.spring.web.security.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A role as the web API lists it.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class RoleJson {

    @Schema(description = "ID of the role", example = "1")
    private Integer id;

    @Schema(description = "Name of the role", example = "Administrators")
    private String name;

    /**
     * A boxed Boolean that may be null; equals and hashCode compare it together with id and name.
     */
    @Schema(description = "Whether the role is the default one")
    private Boolean isDefault;
}
