/*
 * The codes are protocol numbers, not ordinals, so they are not consecutive and must never be
 * derived from ordinal().
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * IP protocol of a filter rule or port. The codes are the IANA protocol numbers.
 */
public enum NetEIpProtocol implements HasCode
{
  TCP(6),
  UDP(17);

  @Getter
  private final int code;

  NetEIpProtocol(final int code)
  {
    this.code = code;
  }
}
