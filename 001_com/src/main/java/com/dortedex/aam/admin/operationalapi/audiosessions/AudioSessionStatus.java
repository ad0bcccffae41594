/*
 * Holds the status of one audio session for the operational API, with Swagger annotations
 * describing it in the published schema. Lombok generates getters, setters, equals and hashCode,
 * so two instances are equal when all seven fields are equal, and the device lists must also match
 * in order.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Schema(description = "Audio session status object")
@Getter
@Setter
@EqualsAndHashCode
public class AudioSessionStatus {


    @Schema(description = "Unique audio session id",
            example = "156",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    /**
     * Stored as a plain String, so any text can be set; only the schema limits it to the enum's
     * constant names.
     */
    @Schema(description = "Status of this audio session.",
            implementation = AudioSessionEStatus.class,
            requiredMode = Schema.RequiredMode.REQUIRED)
    String status;

    /**
     * Kept as text rather than a time type, so this class never parses or validates it.
     */
    @Schema(description = "Time when audioSession started playing.",
            example = "2023-01-12 12:53:32+0100",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String playbackStarted;

    @ArraySchema(schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED),
            arraySchema = @Schema(description = "A list of devices that successfully received and playing the entirety"
                    +" of this announcement.",
                    example = "[\"dev_1\",\"dev_15\"]"))
    List<String> availableDevices;

    @ArraySchema(schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED),
            arraySchema = @Schema(description = "A list of devices where this announcement is partially or fully"
                    +" outprioritised by a higher priority announcement.",
                    example = "[\"dev_2\",\"dev_13\"]"))
    List<String> unavailableDevices;

    @Schema(description = "Priority of an audio session")
    String prio;

    @Schema(description = "The type of the audio session", examples = {"HTTP", "SIP", "RTP", "WS"})
    String type;

    /**
     * The lowercase constant names are the exact strings expected in status.
     */
    public enum AudioSessionEStatus {
        notPlaying, playing
    }
}
