/*
 * Lists seven message transports with explicit codes 0 to 6, which here happen to equal each
 * constant's ordinal.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipEMsgTransport implements HasCode {

  UDP(0),

  TCP(1),

  TLS(2),

  SCTP(3),

  TLS_SCTP(4),

  WS(5),

  WSS(6),


  ;

  @Getter
  private final int code;

  private SipEMsgTransport(int code) {
    this.code = code;
  }
}
