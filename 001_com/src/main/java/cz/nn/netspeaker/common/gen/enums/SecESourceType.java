/*
 * Pairs the two source kinds, group and user, with fixed integer codes 0 and 1.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum SecESourceType implements HasCode {

  GROUP(0),

  USER(1),


  ;

  @Getter
  private final int code;

  private SecESourceType(int code) {
    this.code = code;
  }
}
