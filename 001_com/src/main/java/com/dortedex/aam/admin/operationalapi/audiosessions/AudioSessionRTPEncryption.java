/*
 * SRTP settings attached to an RTP session: an encrypted flag, a crypto suite and a Base64 key.
 * The class has no validation constraints. The rule that cryptosuite and srtpKey are needed when
 * encrypted is true appears only in the schema text.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import cz.nn.netspeaker.common.gen.enums.SdpECryptoSuite;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class AudioSessionRTPEncryption {

    @Schema(description = "Set to true if the stream is encrypted using SRTP. Note that SRTP works only for new streams," +
            " it doesn't work when it has to connect to the existing SRTP stream.",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED, defaultValue = "false")
    Boolean encrypted;

    @Schema(description = "Crypto suite algorithm. Required when encrypted is set to true.",
            requiredMode = Schema.RequiredMode.NOT_REQUIRED, implementation = SdpECryptoSuite.class)
    SdpECryptoSuite cryptosuite;

    @Schema(description = "SRTP encryption key encoded by Base64. Required when encrypted is set to true.", example = "d0RmdmcmVCspeEc3QGZiNWpVLFJhQX1cfHAwJSoj", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    String srtpKey;

}
