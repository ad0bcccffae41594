/*
 * Carries one user's id, display name, login and password as a JSON body, with Lombok getters,
 * setters and field-name constants on top of DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SecUserJson extends DirtyFieldJson {

    @Schema(description = "Id of user")
    private Integer id;

    @Schema(description = "Name of user")
    private String name;

    @Schema(description = "Username")
    private String login;

    @Schema(description = "Password")
    private String password;
}
