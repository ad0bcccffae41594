/*
 * RTP session request, chosen when type is "RTP". It holds an optional port, the codec list, an
 * optional multicast group and optional SRTP parameters.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import jakarta.validation.Valid;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@SchemaProperty(name = "type", schema = @Schema(description = "The type of the audio session.", example = "RTP", allowableValues = "RTP", requiredMode = Schema.RequiredMode.REQUIRED))
@Getter
@Setter
public class AudioSessionRTP extends AudioSessionBaseType {

    @Schema(description = "RTP ip port. If port is not included, server will assign one and return to client. " +
            "If port is specified and is occupied on server or does not meet configured range, an error will be returned.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    Integer port;

    @ArraySchema(arraySchema = @Schema(description = "Codecs of this RTP session."), schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
    List<@Valid AudioSessionRTPCodec> codecs;

    @Schema(description = "IP4 or IP6 address of a multicast group. Used in case when sender is sending stream via multicast.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    String multicastGroup;

    @Schema(description = "Parameters regarding RTP encryption.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    AudioSessionRTPEncryption encryption;

}
