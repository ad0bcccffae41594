/*
 * Result for one item of a library delete, built on the server with the Lombok builder. NON_NULL
 * inclusion leaves out absolutePath once it is cleared, and status while it is still unset.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AamDeleteFileStatus;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Result for one file or folder of a library delete. Equality leaves the status out, so one path
 * is listed once whatever its status. absolutePath is used on the server only and is cleared
 * before the result is sent.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LibraryDeleteFileResultJson {

    @Schema(example = "news\\morning.mp3", description = "Path within the library")
    private String libPath;

    /**
     * hidden keeps this field out of the OpenAPI description only; setting it to null is what
     * keeps it out of the JSON. It still counts in equals and hashCode.
     */
    @Schema(hidden = true)
    private String absolutePath;

    /**
     * Also part of equality, so a file and a folder with the same libPath are separate results.
     */
    @Schema(example = "false", description = "TRUE for a folder")
    private boolean directory;

    /**
     * Null until the item is checked or deleted.
     */
    @Schema(description = "Outcome of the delete of the item")
    @EqualsAndHashCode.Exclude
    private AamDeleteFileStatus status;
}
