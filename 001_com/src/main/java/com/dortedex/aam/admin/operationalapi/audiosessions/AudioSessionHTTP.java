/*
 * Subtype selected when the discriminator is "HTTP". Its fields come from AudioSessionWebEndpoint,
 * and the schema fixes type to HTTP.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

@SchemaProperty(name = "type", schema = @Schema(description = "The type of the audio session.", example = "HTTP", allowableValues = "HTTP", requiredMode = Schema.RequiredMode.REQUIRED))
public class AudioSessionHTTP extends AudioSessionWebEndpoint {
}
