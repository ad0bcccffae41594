/*
 * DbitfEUpdateEventConverter matches codes exactly, so a combined value such as 6 (UPDATE|DELETE)
 * reads back as null.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

/**
 * Kind of change to a row. The codes are the bits that the database sends as "e" in a NOTIFY
 * subscribe payload: 1 insert, 2 update, 4 delete.
 */
public enum DbitfEUpdateEvent implements HasCode
{
  INSERT(1),
  UPDATE(2),
  DELETE(4);

  @Getter
  private final int code;

  DbitfEUpdateEvent(final int code)
  {
    this.code = code;
  }
}
