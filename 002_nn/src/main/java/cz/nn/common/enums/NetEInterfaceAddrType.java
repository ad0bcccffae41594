/*
 * Enumerates interface address types with fixed integer codes: UNKNOWN is zero and the rest count
 * up from 983040.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetEInterfaceAddrType implements HasCode
{
  UNKNOWN (0),
  STREAMING(983040),
  PAGING(983041),
  WEB(983042);

  @Getter
  private final int code;

  NetEInterfaceAddrType(final int code)
  {
    this.code = code;
  }
}
