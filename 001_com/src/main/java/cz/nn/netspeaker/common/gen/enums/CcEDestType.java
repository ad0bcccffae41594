/*
 * Destination types, each with a code from 0 to 37 in declaration order, plus a table name and a
 * column name. Lombok generates getCode, getReftable and getRefcolumns.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum CcEDestType implements HasCode {

    /**
     * Constants with no table, such as DEFAULT, ADDRESS or ANY, carry empty strings in both
     * reftable and refcolumns.
     */
    DEFAULT(0, "", ""),
    DISABLED(1, "", ""),
    AUTOCLIP(2, "CCT_AC_ROUTERS", "Id"),
    USER(3, "CCT_USERS", "Id"),
    STATION(4, "CCT_STATIONS", "Id"),
    PORT(5, "CCT_PORTS", "Id"),
    RING_GROUP(6, "CCT_RING_GROUPS", "Id"),
    BUNDLE(7, "CCT_BUNDLES", "Id"),
    ROUTER(8, "CCT_ROUTERS", "Id"),
    ADDRESS(9, "", ""),
    RING_TAB(10, "CCT_RING_TABS", "Id"),
    ORIGIN(11, "", ""),
    SERVICE(12, "", ""),
    DISA(13, "SST_DISAS", "Id"),
    BIO(14, "SST_BIOS", "Id"),
    EVOICEMAIL(15, "", ""),
    MODEM(16, "SST_MODEMS", "Id"),
    AUX(17, "SST_AUXS", "Id"),
    PORT_TYPE(18, "CCT_PORT_TYPES", "Id"),
    STATION_TYPE(19, "CCT_STATION_TYPES", "Id"),
    GROUP(20, "CCT_GROUPS", "Id"),
    ANY(21, "", ""),
    COMPLEX_ROUTER(22, "CCT_COMPLEX_ROUTERS", "Id"),
    EMERGENCY(23, "", ""),
    OBJCALLBACK(24, "SST_OBJCALLBACKS", "Id"),
    EMAIL_SERVER(25, "", ""),
    /**
     * VOICEMAIL points at the same table as USER, so reftable alone does not identify a constant.
     */
    VOICEMAIL(26, "CCT_USERS", "Id"),
    SET(27, "CCT_SETS", "Id"),
    WHITE(28, "", ""),
    BLACK(29, "", ""),
    AUTOCLIP_REC(30, "", ""),
    STATUS_CONTROL(31, "SST_STATUS_CONTROL_OBJECTS", "Id"),
    EXT_ROUTER(32, "CCT_EXT_ROUTERS", "Id"),
    CONNECTOR(33, "", ""),
    SWITCH_ROUTER(34, "CCT_SWITCH_ROUTERS", "Id"),
    ACD_GROUP(35, "CCT_ACD_GROUPS", "Id"),
    CONTACT_CENTER(36, "SST_CONTACT_CENTERS", "Id"),
    HTTPSMS_CALLBACK(37, "SST_HTTPSMS_CALLBACKS", "Id");

    /**
     * The code is unique for each constant and is what HasCode exposes. reftable and refcolumns
     * repeat across constants.
     */
    private final int code;
    private final String reftable;
    private final String refcolumns;

    CcEDestType(final int code, final String reftable, final String refcolumns) {
        this.code = code;
        this.reftable = reftable;
        this.refcolumns = refcolumns;
    }
}
