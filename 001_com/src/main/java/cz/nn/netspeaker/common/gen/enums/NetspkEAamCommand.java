/*
 * Maps AAM command constants to consecutive int codes from UNKNOWN at 0 to STOP_SESSION at 19.
 * Each code is passed explicitly to the Lombok-generated constructor, so a new constant needs its
 * own unused code, and its position in the list does not set its value.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkEAamCommand implements HasCode {
    UNKNOWN(0),
    EXPLORE_DEVICE(1),
    SET_DEVICE_FACTORY_DEFAULTS(2),
    SET_DEVICE_HARD_FACTORY_DEFAULTS(3),
    SET_DEVICE_ROOT_PASSWORD(4),
    GET_DEVICE_DEFAULTS(5),
    LIST_DEVICE_APPS(6),
    LIST_O3C_DEVICES(7),
    REGISTER_O3C_DEVICE(8),
    UNREGISTER_O3C_DEVICE(9),
    SITE_DISCOVERY(10),
    SITE_GET_CONFIG(11),
    UPDATE_IP_PORT_STAT(12),
    SET_SINK_IDENTITY(13),
    CONTROL_SCHED_SESSION(14),
    CONTROL_PROP_SOURCE_SESSION(15),
    IDENTIFY_ACCESSORY(16),
    START_DEV_SCREENING(17),
    STOP_DEV_SCREENING(18),
    STOP_SESSION(19)
    ;

    private final int code;
}
