/*
 * Fixed integer codes; EnumAdapter.code("NetEIpFilterPolicy", "DROP") turns a client's "DROP" into
 * 1.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * What an IP filter rule does with a matching packet.
 */
public enum NetEIpFilterPolicy implements HasCode
{
  ACCEPT(0),
  DROP(1);

  @Getter
  private final int code;

  NetEIpFilterPolicy(final int code)
  {
    this.code = code;
  }
}
