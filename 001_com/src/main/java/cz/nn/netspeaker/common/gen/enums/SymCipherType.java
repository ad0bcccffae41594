/*
 * Enumerates nineteen symmetric cipher choices with codes 0 to 18 in declaration order: thirteen
 * AES-256 modes, four HMAC-combined CBC variants, then 128- and 192-bit CTR. Explicit codes keep
 * stored values stable if constants are reordered.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SymCipherType implements HasCode {

  AES_256_ECB(0),

  AES_256_CBC(1),

  AES_256_CFB1(2),

  AES_256_CFB8(3),

  AES_256_CFB128(4),

  AES_256_OFB(5),

  AES_256_CTR(6),

  AES_256_CCM(7),

  AES_256_GCM(8),

  AES_256_XTS(9),

  AES_256_WRAP(10),

  AES_256_WRAP_PAD(11),

  AES_256_OCB(12),

  AES_128_CBC_HMAC_SHA1(13),

  AES_256_CBC_HMAC_SHA1(14),

  AES_128_CBC_HMAC_SHA256(15),

  AES_256_CBC_HMAC_SHA256(16),

  AES_128_CTR(17),

  AES_192_CTR(18),


  ;

  @Getter
  private final int code;

  private SymCipherType(int code) {
    this.code = code;
  }
}
