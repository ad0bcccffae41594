/*
 * Carries one device's diagnostic row as JSON: its identity, physical zone and multicast screening
 * status, plus packet counters. Lombok generates every getter and setter.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.multicastcheck;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.ZoneShortInfoJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevScreeningStatus;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeviceDiagnosticJson {
  private String deviceName;
  private String productName;
  private String mac;
  private ZoneShortInfoJson physicalZone;
  private NetspkEAamDevScreeningStatus multicastStatus;
  /**
   * The counters are Integer rather than int, so any of them stays null when no value was set.
   */
  private Integer receivedPackets;
  private Integer lostPackets;
  private Integer resync;
  private Integer error;
  private Integer delay;


}
