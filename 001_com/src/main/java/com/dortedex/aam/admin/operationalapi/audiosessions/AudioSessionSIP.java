/*
 * SIP session request, chosen when type is "SIP". It carries the extension that callers dial to
 * reach this session and an optional device that receives audio back. The schema marks extension
 * as required, but this class adds no validation constraint for it. When duplexDevice is left
 * null, no return audio is configured.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import lombok.Getter;
import lombok.Setter;

@SchemaProperty(name = "type", schema = @Schema(description = "The type of the audio session.", allowableValues = "SIP", example = "SIP", requiredMode = Schema.RequiredMode.REQUIRED))
@Setter
@Getter
public class AudioSessionSIP extends AudioSessionBaseType {

    @Schema(description = "Extension for dialing. Whe user dial this number, this audio session will be used.", example = "3256", requiredMode = Schema.RequiredMode.REQUIRED)
    String extension;

    @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED, description = "The device which audio input will be sent audio back. " +
            " If the device has multiple inputs, you need to specify the sourceId. If there's only one input, you can skip the sourceId." +
            " The device must be in the targets list (e.g., included in a zone). If the device is not specified, no audio will be sent back.")
    DeviceWithSource duplexDevice;
}
