/*
 * Exposes the network management setting, which is the TCP port for speaker device connections, on
 * a class extending DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Entity for showing and settings the NetManagement parameters.
 *
 */
@Getter
@Setter
@FieldNameConstants
public class NetManagementJson extends DirtyFieldJson {

    /**
     * This is a primitive int, so it reads 0 when absent from the input and can never be null.
     */
    @Schema(example = "4325", description = "TCP server port for AXIS device connection.")
    int speakerPort;
}
