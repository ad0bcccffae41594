/*
 * Two fixed codes, 0 and 1; EnumAdapter.code("NetEIpFilterAppType", "WEB") gives 1.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Application whose listening ports an IP filter chain protects.
 */
public enum NetEIpFilterAppType implements HasCode
{
  SIP(0),
  WEB(1);

  @Getter
  private final int code;

  NetEIpFilterAppType(final int code)
  {
    this.code = code;
  }
}
