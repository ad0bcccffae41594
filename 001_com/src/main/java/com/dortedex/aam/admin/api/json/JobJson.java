/*
 * Carries an asynchronous job's state as a JSON body: its identity, timestamps, status, cancel
 * request, operation, lock names, and free-form request and result JSON. Lombok generates the
 * accessors and a Fields class of name constants. Equality compares only this class's fields and
 * ignores those inherited from DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.util.AsyncJobStatus;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@FieldNameConstants
public class JobJson extends DirtyFieldJson {
    
    @Schema(description = "ID of the job (UUID)")
    private UUID id;

    @Schema(description = "Job creation timestamp (ISO8601 format)")
    private String createdAt;

    @Schema(description = "Job last modification timestamp (ISO8601 format)")
    private String modifiedAt;

    @Schema(description = "Job expiration time interval (ISO8601 time period format)")
    private String expireIn;

    @Schema(description = "Job status: CREATED, RUNNING, CANCELED, FINISHED, EXPIRED")
    private AsyncJobStatus status;

    /**
     * This value is stored, not computed from status in this class, so whoever fills the object
     * must keep it consistent with status.
     */
    @Schema(description = "True, if the job status is CREATED or RUNNING")
    private boolean active;

    /**
     * This is boxed, so an absent value stays null and can be told apart from an explicit false.
     */
    @Schema(description = "Job cancel request")
    private Boolean cancel;

    @Schema(description = "Operation name")
    private String operation;

    @Schema(description = "Set of lock names")
    private Set<String> locks;

    @Schema(description = "Free JSON of the request info")
    private JsonNode requestInfo;

    @Schema(description = "Free JSON of the result info")
    private JsonNode resultInfo;

}
