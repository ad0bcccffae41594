/*
 * Parameters for a substring search over the library tree from a given path, with Lombok
 * accessors, field name constants and equality on this class's fields only.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

import org.hibernate.validator.constraints.Range;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@FieldNameConstants
public class LibrarySearchJson extends DirtyFieldJson {

    @Schema(description = "Path in library to start search")
    String libraryPath;

    @Schema(description = "Pattern (substring) to search")
    String pattern;

    @Schema(description = "If the pattern matching should case insensitive")
    boolean ignoreCase;

    /**
     * A primitive int defaults to 0, which is outside the 1 to 10 range, so a request that omits
     * it fails whenever this constraint is validated.
     */
    @Schema(description = "Max depth of traversal on the directory tree")
    @Range(min = 1, max = 10)
    int maxDepth;

}
