/*
 * Response holder that mixes boxed enums with primitives. stateType and stateStatus default to
 * null, while remainingHours and oem default to 0 and false, so an object left unset still
 * serializes with its numbers and flags present.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.LicESourceType;
import cz.nn.netspeaker.common.gen.enums.LicEState;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The installed licence source in use: where it comes from, its state and how long it lasts.
 * Without one, stateType and stateStatus are null and remainingHours is 0.
 */
@Getter
@Setter
public class LicenseStateJson {

    @Schema(example = "FILE", description = "Source of the licence")
    private LicESourceType stateType;

    @Schema(description = "State of the licence")
    private LicEState stateStatus;

    /**
     * Whole hours as an int; for example, 720 is 30 days.
     */
    @Schema(example = "720", description = "Hours until the licence expires")
    private int remainingHours;

    /**
     * Local date-time at second precision with no zone, so the same wall-clock value is shown
     * whatever the client's zone.
     */
    @Schema(description = "When the licence expires")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime validTo;

    /**
     * Primitive, so Lombok names the getter isOem, and Jackson still writes the property as oem.
     */
    @Schema(example = "false", description = "TRUE for an OEM installation")
    private boolean oem;
}
