/*
 * Base identity of a user. The all-args constructor takes the username and then the domain flag,
 * and Lombok equality uses only these two.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user of the operating system or of the domain, named by username and the domain flag. Two
 * users are equal when both match, whatever the subclass holds besides.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class UserShortJson {

    /**
     * Compared as exact text, so a difference in letter case makes two users unequal.
     */
    @Schema(example = "jnovak", description = "Username (without domain or computer prefix)")
    private String username;

    @Schema(example = "false", description = "TRUE for a domain user, FALSE for a local user")
    private boolean domain;
}
