/*
 * Request body that replaces a group's roles. NotNull rejects a missing list, while an empty list
 * passes and so leaves the group with no roles.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The roles a group is to have; roles not listed are taken away.
 */
@Getter
@Setter
public class GroupUpdateJson {

    @Schema(description = "Roles of the group (only id is read)")
    @NotNull
    private List<RoleJson> roles;
}
