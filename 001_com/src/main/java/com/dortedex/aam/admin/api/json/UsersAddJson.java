/*
 * Request body for adding users. Only users is NotNull, so roles may be omitted and then arrives
 * as null.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Users to add to AAM, all with the same roles.
 */
@Getter
@Setter
public class UsersAddJson {

    @Schema(description = "Users to add")
    @NotNull
    private List<UserShortJson> users;

    /**
     * No NotNull here, unlike users.
     */
    @Schema(description = "Roles of the added users (only id is read)")
    private List<RoleJson> roles;
}
