/*
 * Lists certificate store outcomes, each with an explicit integer code running from zero for OK to
 * four.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum X509EStoreResult implements HasCode
{
  OK(0),
  CORRUPTED(1),
  UNKNOWN_TYPE(2),
  UNKNOWN_FORMAT(3),
  DUPLICIT_CERT(4);

  @Getter
  private final int code;

  X509EStoreResult(final int code)
  {
    this.code = code;
  }
}
