/*
 * Settings of an audio input bridge: input type, gain, microphone power, audio profile, mode, echo
 * cancellation, its inputs and what it can be set to. All scalar settings are boxed, so each one
 * can be null apart from the others.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AudioSettingCapability;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class BridgeJson extends DirtyFieldJson {

    @Schema(example = "MIC", description = "Type of bridge")
    private NetspkEAamInputType inputType;

    /**
     * The schema text gives a range of -12 to 55.25, but the field is an Integer, so fractional
     * gains cannot be carried.
     */
    @Schema(example = "10", description = "Input gain < -12, 55.25>")
    private Integer inputGain;

    @Schema(example = "true", description = "True when microphone has no battery")
    private Boolean micPower;

    /**
     * This is a bare numeric profile id, not an embedded profile object.
     */
    @Schema(example = "1", description = "Id of audio profile selected from endpoint audioProfiles")
    private Integer audioProfile;

    @Schema(example = "true", description = "True when source is used as a music source")
    private Boolean bridge;

    @Schema(example = "MUTE", description = "Mute and automatic gain control switch.")
    private NetspkEAamInputMode mode;

    @Schema(example = "true", description = "True when echo cancellation is enabled")
    private Boolean echoCanceler;

    private List<InputJson> inputs;

    /**
     * Capability values of this bridge, sent next to its settings as a list of enum constants.
     */
    private List<AudioSettingCapability> audioSettingCapabilities;
}
