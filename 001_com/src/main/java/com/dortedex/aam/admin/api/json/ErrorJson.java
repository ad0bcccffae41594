/*
 * Error bean of a session answer. The all-args constructor takes status, result type and result id
 * in that order.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatusDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Error of a session: the result status decoded from the engine's result type and id, with the
 * raw pair beside it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ErrorJson {

    /**
     * Reading uses AamResultStatusDeserializer instead of Jackson's default enum handling, so the
     * accepted JSON form of the status is whatever that class decodes. Writing uses the default.
     */
    @Schema(example = "PATH_NOT_FOUND", description = "Result status of the session")
    @JsonDeserialize(using = AamResultStatusDeserializer.class)
    private AamResultStatus status;

    @Schema(example = "2", description = "Type of the result as the engine reports it")
    private Integer resultType;

    @Schema(example = "3", description = "ID of the result as the engine reports it")
    private Integer resultId;
}
