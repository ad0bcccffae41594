/*
 * Three SDP security modes with codes 0 to 2; DISABLE takes the highest code, not 0.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SwESdpSecurityMode implements HasCode {

  ENABLE(0),

  DEMAND(1),

  DISABLE(2),


  ;

  @Getter
  private final int code;

  private SwESdpSecurityMode(int code) {
    this.code = code;
  }
}
