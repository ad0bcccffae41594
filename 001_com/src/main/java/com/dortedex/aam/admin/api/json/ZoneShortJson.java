/*
 * Adds an optional path list to the flat zone. Lombok's equals calls the parent's equals first, so
 * id, name and type are compared before the path.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A zone with the physical path above it. Equality includes the path, so two zones with the same
 * id, name and type but different paths differ. The path is left out of the JSON while null.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ZoneShortJson extends ZoneShortFlatJson {

    /**
     * An empty list is still written; only null is dropped.
     */
    @Schema(description = "Physical zones above this zone, nearest first")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<PathElementJson> path;
}
