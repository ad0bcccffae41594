/*
 * Base identity of a group. Lombok equals and hashCode use only name and domain, and the all-args
 * constructor takes them in that order.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of the operating system or of the domain, named by name and the domain flag. Two
 * groups are equal when both match, whatever the subclass holds besides.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class GroupShortJson {

    /**
     * The same name with a different domain flag is a different group.
     */
    @Schema(example = "Operators", description = "Name of group")
    private String name;

    @Schema(example = "false", description = "TRUE for a domain group, FALSE for a local group")
    private boolean domain;
}
