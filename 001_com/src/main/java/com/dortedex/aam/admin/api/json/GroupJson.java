/*
 * Full group form, also nested in RoleInfoJson. It adds id, comment, SID, roles and default flag
 * to the inherited name and domain flag.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A group with its identity and roles. Groups read from the operating system carry no id until
 * they are added to AAM. Equality is that of {@link GroupShortJson}.
 */
@Getter
@Setter
public class GroupJson extends GroupShortJson {

    /**
     * Equality comes only from the superclass, so two objects with different ids but the same name
     * and domain flag are equal, and a HashSet keeps only one of them.
     */
    @Schema(example = "3", description = "ID of AAM group")
    private Integer id;

    @Schema(example = "Operators of the building", description = "Comment (description of the group)")
    private String comment;

    @Schema(example = "S-1-5-32-544", description = "Security identifier of the group")
    private String sid;

    @Schema(description = "Roles of the group")
    private List<RoleJson> roles;

    @Schema(example = "false", description = "TRUE for the default group, which cannot be removed")
    private Boolean isDefault;
}
