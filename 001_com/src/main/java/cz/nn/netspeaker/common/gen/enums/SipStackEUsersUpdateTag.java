/*
 * Four user update tags coded 0 to 3, from NAME through PASSWORD, each code exposed via getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SipStackEUsersUpdateTag implements HasCode {

  NAME(0),

  DISABLED(1),

  LOGIN(2),

  PASSWORD(3),


  ;

  @Getter
  private final int code;

  private SipStackEUsersUpdateTag(int code) {
    this.code = code;
  }
}
