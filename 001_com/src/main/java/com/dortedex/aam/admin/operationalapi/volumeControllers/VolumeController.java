/*
 * JSON shape of a volume controller: its id and name, the targets and content classes it acts on,
 * its mute state, and the current offset together with the bounds it may take. The class holds
 * only Lombok accessors and Swagger descriptions; it has no logic of its own.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A volume controller of the operational API: a zone of type VOLUME that offsets the volume of
 * some content classes in its targets. Volumes and offsets are in the API unit (dB).
 */
@Schema(description = "Volume controller object")
@Getter
@Setter
public class VolumeController {

    /**
     * A string, even though the example is numeric.
     */
    @Schema(description = "Unique volume controller id", example = "5", requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    @Schema(description = "Name of the volume controller", example = "Room 1 controller", requiredMode = Schema.RequiredMode.REQUIRED)
    String niceName;

    /**
     * Target ids in the same form as the other operational API targets, such as zon_2 or dev_15.
     */
    @ArraySchema(arraySchema = @Schema(description = "Targets whose volume the controller offsets", example = "[\"zon_2\",\"dev_15\"]"),
            schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
    List<String> targets;

    /**
     * Values of the source category enum, written under their constant names, such as MUSIC.
     */
    @ArraySchema(arraySchema = @Schema(description = "Content classes whose volume the controller offsets", example = "[\"MUSIC\"]"),
            schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
    List<NetspkEAamSourceCategory> contentClasses;

    @Schema(description = "true, if the content classes are muted", example = "false", requiredMode = Schema.RequiredMode.REQUIRED)
    Boolean muted;

    /**
     * A Double, so fractional offsets such as -2.5 can be given, while the bounds below are whole
     * numbers.
     */
    @Schema(description = "Current volume offset", example = "-2.5", requiredMode = Schema.RequiredMode.REQUIRED)
    Double volumeOffset;

    /**
     * Upper end of the settable range; with the example bounds, any offset from -20 up to 10 can
     * be set.
     */
    @Schema(description = "Highest volume offset that can be set", example = "10", requiredMode = Schema.RequiredMode.REQUIRED)
    Integer maxPositiveVolumeOffset;

    /**
     * Lower end of the same range, a negative number.
     */
    @Schema(description = "Lowest volume offset that can be set", example = "-20", requiredMode = Schema.RequiredMode.REQUIRED)
    Integer maxNegativeVolumeOffset;

    /**
     * Whether a client may change muted; muted itself still reports the current state either way.
     */
    @Schema(description = "true, if the mute state may be changed", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
    Boolean allowMute;
}
