/*
 * Builds a short description of the device that an accessory hangs on.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.DeviceShortJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;

/**
 * Accessory helpers.
 */
public class AccessoryUtil {

    /**
     * Throwing stops instantiation even through reflection, as the class only has static helpers.
     */
    private AccessoryUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * MAC and name of the device the accessory is attached to, taken from the accessory's loaded
     * device; null when no device is loaded. Zone and path are not filled in.
     */
    public static DeviceShortJson extractHostDevice(AamDevAccessory accessory) {
        // The accessory itself must not be null; only its device reference may be.
        AamDev device = accessory.getAamDev();
        if (device == null) {
            return null;
        }
        DeviceShortJson host = new DeviceShortJson();
        // The device's stringid is what the short form exposes as its MAC.
        host.setMac(device.getStringid());
        host.setName(device.getName());
        return host;
    }
}
