/*
 * Request and response body describing one web audio source. It holds the streaming type, the
 * source id and name, the target zones, the buffering holdup, an optional device input for two-way
 * audio and the visual profile settings. Bean Validation runs the field constraints when the
 * object is validated.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.opinterface;

import static io.swagger.v3.oas.annotations.media.Schema.AccessMode.READ_ONLY;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OpInterfaceJson {

    @Schema(description = "Types of audio streaming", requiredMode = REQUIRED, allowableValues = "ONEWAY, TWOWAY")
    @NotNull
    private OpInterfaceTypesEnum type;

    /**
     * Only the schema marks this field read-only; without a Jackson access setting, a value sent
     * by a client is still bound.
     */
    @Schema(description = "ID of created web source", accessMode = READ_ONLY)
    private Integer srcId;

    @Schema(description = "Name of created web source")
    private String srcName;

    @Schema(description = "IDs of physical zones to call to")
    private List<Integer> zoneIds;

    /**
     * The 200 ms default is documentation only. This class assigns nothing, so an omitted holdup
     * stays null here.
     */
    @Schema(description = "Holdup time in ms of the pre-buffered audio. Defines latency of this session in ms.", example = "200", defaultValue = "200")
    private Integer holdup;

    @Schema(description = "Sink ID of device, its audio input (e.g. internal mic) could be enabled for 2way audio streaming")
    private Integer devSourceId;

    /**
     * Three-state setting rather than a boolean: true, DEFAULT (fall back to the site's profiles)
     * or false.
     */
    @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. False if no visuals should be used.")
    private NetspkEAamDefaultBool visualProfileEnabled;

    @VisualProfileExists(required = false)
    @Schema(description = "Id of visual profile")
    private Long visualProfileId;

    @SupportedCharset(required = false)
    @Schema(description = "Custom text which overrides default text from visual profile")
    private String customText;

}
