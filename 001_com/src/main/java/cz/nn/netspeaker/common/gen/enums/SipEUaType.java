/*
 * Distinguishes two user agent kinds, proxy and gateway, by integer codes 0 and 1.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipEUaType implements HasCode {

  PROXY(0),

  GATEWAY(1),


  ;

  @Getter
  private final int code;

  private SipEUaType(int code) {
    this.code = code;
  }
}
