/*
 * Request body for removing members from a role. Neither list is NotNull, so a client may send
 * only users or only groups.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Members to take out of a role, by AAM user and group ids. A null list leaves that kind of member
 * alone.
 */
@Getter
@Setter
public class RoleRemoveMemberJson {

    @Schema(example = "[3, 5]", description = "IDs of AAM users")
    private List<Integer> users;

    @Schema(example = "[2]", description = "IDs of AAM groups")
    private List<Integer> groups;
}
