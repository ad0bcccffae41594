/*
 * Full role answer that lists its members as complete UserJson and GroupJson objects, roles
 * included.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AamPermissionTabs;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A role with its permissions, the tabs they open and its members.
 */
@Getter
@Setter
public class RoleInfoJson {

    @Schema(example = "2", description = "ID of role")
    private Integer id;

    @Schema(example = "Operator", description = "Name of role")
    private String name;

    /**
     * A Boolean, so it is null when unset rather than false.
     */
    @Schema(example = "false", description = "TRUE for a default role")
    private Boolean isDefault;

    @Schema(description = "Permissions of the role")
    private Set<SecEPermission> permissions;

    /**
     * Derived from permissions: a tab appears only when the role holds every permission that tab
     * needs. A role that holds only part of a tab's permissions does not get the tab.
     */
    @Schema(description = "Tabs of the user interface whose permissions the role holds all of")
    private Set<AamPermissionTabs> authorizedTabs;

    @Schema(description = "Users having the role")
    private List<UserJson> users;

    @Schema(description = "Groups having the role")
    private List<GroupJson> groups;
}
