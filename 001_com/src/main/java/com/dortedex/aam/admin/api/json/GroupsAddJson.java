/*
 * Request body for adding groups. Only the group list is NotNull, so roles may be omitted and then
 * arrives as null.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Groups to add to AAM, all with the same roles.
 */
@Getter
@Setter
public class GroupsAddJson {

    @Schema(description = "Groups to add")
    @NotNull
    private List<GroupShortJson> groups;

    /**
     * Carries no NotNull, unlike groups.
     */
    @Schema(description = "Roles of the added groups (only id is read)")
    private List<RoleJson> roles;
}
