/*
 * Single constant with code 0; an EnumConverterBase would turn any other stored code into null.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Direction of traffic an IP filter chain applies to.
 */
public enum NetEIpFilterType implements HasCode
{
  INCOMING(0);

  @Getter
  private final int code;

  NetEIpFilterType(final int code)
  {
    this.code = code;
  }
}
