/*
 * Each constant copies its code from the matching status constant when the enum is loaded, so the
 * two stay in step if a status code changes.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;

/**
 * Device list filter by status. MANAGED and UNMANAGED filter by the managed flag; every other
 * constant compares its code with the device status, so its code is that of the same
 * {@link NetspkEAamStatus} constant. MANAGED has no status code of its own and carries -1.
 */
public enum SpkStatusFilter {
    UNMANAGED(NetspkEAamStatus.UNMANAGED.getCode()),
    OFFLINE(NetspkEAamStatus.OFFLINE.getCode()),
    NO_LICENCE(NetspkEAamStatus.NO_LICENCE.getCode()),
    FACTORY_DEFAULTS(NetspkEAamStatus.FACTORY_DEFAULTS.getCode()),
    UNAUTHORIZED(NetspkEAamStatus.UNAUTHORIZED.getCode()),
    SYNCHRONIZED(NetspkEAamStatus.SYNCHRONIZED.getCode()),
    STREAMING(NetspkEAamStatus.STREAMING.getCode()),
    /**
     * Code that compares getCode() with a device status has to branch on MANAGED first, because -1
     * is not taken from any status.
     */
    MANAGED(-1);

    private final int code;

    SpkStatusFilter(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
