/*
 * Codes follow declaration order, 0 OFF through 4 ACTIVE; EnumConverterBase turns an unlisted code
 * such as 5 into null.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * State of a protocol stack port as the engine reports it.
 */
public enum PsPortStateAttr implements HasCode
{
  OFF(0),
  CONFIG(1),
  READY(2),
  ERROR(3),
  ACTIVE(4);

  @Getter
  private final int code;

  PsPortStateAttr(final int code)
  {
    this.code = code;
  }
}
