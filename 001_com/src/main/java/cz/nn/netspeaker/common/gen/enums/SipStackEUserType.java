/*
 * Classifies stack users into three types with codes 0 to 2, with UNKNOWN sitting at code 1.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipStackEUserType implements HasCode {

  AOR(0),

  UNKNOWN(1),

  ACCOUNT(2),


  ;

  @Getter
  private final int code;

  private SipStackEUserType(int code) {
    this.code = code;
  }
}
