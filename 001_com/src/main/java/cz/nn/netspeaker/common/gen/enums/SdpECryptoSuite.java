/*
 * Crypto suite choices coded 0 to 11 in declaration order, so the code currently equals ordinal().
 * getCode() returns the code, not the position, and reordering the constants would split the two.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SdpECryptoSuite implements HasCode {

    AES_CM_128_HMAC_SHA1_80(0),
    AES_CM_128_HMAC_SHA1_32(1),
    AES_192_CM_HMAC_SHA1_80(2),
    AES_192_CM_HMAC_SHA1_32(3),
    AES_256_CM_HMAC_SHA1_80(4),
    AES_256_CM_HMAC_SHA1_32(5),
    F8_128_HMAC_SHA1_80(6),
    SEED_CTR_128_HMAC_SHA1_80(7),
    SEED_128_CCM_80(8),
    SEED_128_GCM_96(9),
    AEAD_AES_128_GCM(10),
    AEAD_AES_256_GCM(11);

    @Getter
    private final int code;

    SdpECryptoSuite(int code) {
        this.code = code;
    }

}
