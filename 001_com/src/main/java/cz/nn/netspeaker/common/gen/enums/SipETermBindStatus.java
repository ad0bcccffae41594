/*
 * Gives the three terminal bind outcomes fixed codes 0, 1 and 2, exposed through the generated
 * getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipETermBindStatus implements HasCode {

  OK(0),

  NO_LICENCE(1),

  EXPIRED(2),


  ;

  @Getter
  private final int code;

  private SipETermBindStatus(int code) {
    this.code = code;
  }
}
