/*
 * Maps each realm owner kind to a fixed integer code, read through the Lombok-generated getCode();
 * codes are explicit rather than ordinals.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SecERealmOwnerType implements HasCode {

  MAIN(0x00000000),

  SIP_STACK_PORT(0x00110000),


  ;

  @Getter
  private final int code;

  private SecERealmOwnerType(int code) {
    this.code = code;
  }
}
