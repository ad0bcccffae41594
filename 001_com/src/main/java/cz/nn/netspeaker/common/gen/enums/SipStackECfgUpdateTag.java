/*
 * Enumerates fifteen configuration update tags with codes 0 to 14 matching declaration order;
 * because codes are explicit, inserting a constant does not renumber the others.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipStackECfgUpdateTag implements HasCode {

  NAME(0),

  DOMAIN(1),

  AUTH_REQUIRED(2),

  TCP_ENABLED(3),

  TCP_PORT(4),

  TLS_ENABLED(5),

  TLS_PORT(6),

  TLS_MIN_PROTOCOL(7),

  TLS_CERTID(8),

  UDP_ENABLED(9),

  UDP_PORT(10),

  SRTP_MODE(11),

  CALL_DURATION(12),

  REGISTRAR_MIN_EXPIRY(13),

  REGISTRAR_MAX_EXPIRY(14),


  ;

  @Getter
  private final int code;

  private SipStackECfgUpdateTag(int code) {
    this.code = code;
  }
}
