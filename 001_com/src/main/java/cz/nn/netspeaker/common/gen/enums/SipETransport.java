/*
 * Assigns four transport selections codes 0 to 3, with the combined UDPTCP constant taking code 0.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipETransport implements HasCode {

  UDPTCP(0),

  UDP(1),

  TCP(2),

  NAPTR(3),


  ;

  @Getter
  private final int code;

  private SipETransport(int code) {
    this.code = code;
  }
}
