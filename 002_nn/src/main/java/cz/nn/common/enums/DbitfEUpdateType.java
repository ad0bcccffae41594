/*
 * Enumerates update types, each paired with a fixed integer code that Lombok exposes through a
 * generated getter.
 */
package cz.nn.common.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum DbitfEUpdateType implements HasCode
{
  UNKNOWN (0),
  /**
   * UNKNOWN is zero and the other codes rise by one per constant from 983040. Because each code is
   * explicit rather than taken from ordinal(), reordering constants leaves every code unchanged.
   */
  AAM_SITE(983040),
  AAM_PROP(983041),
  AAM_PROP_CATEGORY(983042),
  AAM_PROP_SOURCE(983043),
  AAM_DEV(983044),
  AAM_DEV_SOURCE(983045),
  AAM_DEV_SINK(983046),
  AAM_ZONE(983047),
  AAM_LIBRARY(983048),
  AAM_LIBRARY_ITEM(983049),
  AAM_PLAYLIST(983050),
  AAM_PLAYLIST_ITEM(983051),
  AAM_USER(983052),
  AAM_GROUP(983053),
  SEC_ROLES(983054),
  SIP_STACK_CFG(983055),
  SIP_STACK_USERS(983056),
  DB_ITF_SCHEDULERS(983057),
  DB_ITF_SCHEDULER_CALENDAR(983058),
  AAM_TMPL(983059),
  AAM_TMPL_SET(983060),
  AAM_TEXT_PROFILE(983061),
  AAM_SESSION(983062);

  @Getter
  private final int code;

  DbitfEUpdateType(final int code)
  {
    this.code = code;
  }
}
