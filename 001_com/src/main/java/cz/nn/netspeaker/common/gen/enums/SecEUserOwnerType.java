/*
 * Assigns each user owner kind a fixed integer code through getCode(); the codes are sparse hex
 * values, so ordinals match codes only for MAIN and GROUP.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SecEUserOwnerType implements HasCode {

  MAIN(0x00000000),

  GROUP(0x00000001),

  SIP_TERMINAL(0x00080000),

  SIP_USER_AGENT(0x00080001),

  SITE(0x000F0000),

  MSGB_CHAN(0x00100000),

  SIP_STACK_USER(0x00110000),


  ;

  @Getter
  private final int code;

  private SecEUserOwnerType(int code) {
    this.code = code;
  }
}
