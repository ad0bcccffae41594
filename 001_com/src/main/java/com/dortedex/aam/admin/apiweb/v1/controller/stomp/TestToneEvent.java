/*
 * Bean for JSON reporting one test tone on a device output: the ids of the command, the sink and
 * the device, the device MAC as text, and a nullable status flag.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of a test tone played on a device output.
 */
@Getter
@Setter
public class TestToneEvent {

    @Schema(description = "Id of the test tone command", example = "12")
    private Integer id;

    @Schema(description = "Id of the device output (sink) that plays the test tone", example = "5")
    private Integer sinkId;

    @Schema(description = "Id of the device", example = "3")
    private Integer deviceId;

    @Schema(description = "MAC address of the device", example = "ACCC8E123456")
    private String deviceMac;

    /**
     * Boxed, so status can be null besides true and false.
     */
    @Schema(description = "true while the test tone is playing", example = "true")
    private Boolean status;
}
