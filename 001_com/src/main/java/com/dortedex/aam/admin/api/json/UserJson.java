/*
 * Full user form, also nested in RoleInfoJson. It adds id, full name, comment, SID and roles to
 * the inherited username and domain flag.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A user with its identity and roles. Users read from the operating system carry no id until
 * they are added to AAM. Equality is that of {@link UserShortJson}.
 */
@Getter
@Setter
public class UserJson extends UserShortJson {

    /**
     * Not part of equality, so a user read from the operating system without an id equals its
     * stored copy with an id when username and domain match.
     */
    @Schema(example = "3", description = "ID of AAM user")
    private Integer id;

    @Schema(example = "Jan Novak", description = "Full name")
    private String fullName;

    @Schema(example = "Operator", description = "Comment (description of the account)")
    private String comment;

    @Schema(example = "S-1-5-21-1004336348-1177238915-682003330-512", description = "Security identifier of the account")
    private String sid;

    @Schema(description = "Roles of the user")
    private List<RoleJson> roles;
}
