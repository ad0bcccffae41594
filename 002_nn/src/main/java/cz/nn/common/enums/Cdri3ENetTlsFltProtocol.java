/*
 * Stored as its code by Cdri3ENetTlsFltProtocolConverter; a combined mask such as 12 (4|8) matches
 * no constant and reads back as null.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Lowest TLS version a listener accepts. Each code is one bit of the protocol filter mask, so
 * TLS_V1_2 is 4 and TLS_V1_3 is 8.
 */
public enum Cdri3ENetTlsFltProtocol implements HasCode
{
  TLS_V1_2(0x04),
  TLS_V1_3(0x08);

  @Getter
  private final int code;

  Cdri3ENetTlsFltProtocol(final int code)
  {
    this.code = code;
  }
}
