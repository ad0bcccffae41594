/*
 * Request and response model for an audio session of type "WS", which the schema declares as
 * required. It adds an optional duplex device to the web-endpoint session fields it inherits.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@SchemaProperty(name = "type",
        schema = @Schema(
                description = "The type of the audio session.",
                allowableValues = "WS",
                example = "WS",
                requiredMode = Schema.RequiredMode.REQUIRED))
public class AudioSessionWS extends AudioSessionWebEndpoint {
	
    /**
     * Null means no return audio. The device and source rules are stated only in the schema text
     * and are not checked here.
     */
    @Schema(description = "The device which audio input will be sent audio back. " + 

            " If the device has multiple inputs, you need to specify the sourceId. If there's only one input, you can skip the sourceId." +

            " The device must be in the targets list (e.g., included in a zone)."+
            " If the device is not specified, no audio will be sent back.",
            
            requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    DeviceWithSource duplexDevice;

}
