/*
 * One constant with code 0; EnumConverterBase turns any other stored type code into null.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Role of a SIP stack configuration. This server creates and lists only PROXY configurations (SIP
 * servers).
 */
public enum SipStackECfgType implements HasCode
{
  PROXY(0);

  @Getter
  private final int code;

  SipStackECfgType(final int code)
  {
    this.code = code;
  }
}
