/*
 * Keep-alive modes carrying integer codes; DEFAULT uses -1, so a code read from getCode() may be
 * negative.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipStackEKeepAliveMode implements HasCode {

  DEFAULT(-1),

  NONE(0),

  CRLF(1),

  OPTION(2),


  ;

  @Getter
  private final int code;

  private SipStackEKeepAliveMode(int code) {
    this.code = code;
  }
}
