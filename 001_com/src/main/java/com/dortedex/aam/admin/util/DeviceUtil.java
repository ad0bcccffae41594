/*
 * Derives what a device type can do from figures of its NetspkEAamDevType: bit masks for input
 * types and input capabilities, and counts for outputs, displays and strobes.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.enums.AudioSettingCapability;
import com.dortedex.aam.admin.enums.DeviceCapability;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Capabilities of a device type, read from the figures that NetspkEAamDevType holds for it.
 */
public class DeviceUtil {

    /**
     * Bits of NetspkEAamDevType.inputCaps.
     */
    private static final int INPUT_CAP_ECHO_CANCELLATION = 0x2;
    private static final int INPUT_CAP_AUTOMATIC_GAIN_CONTROL = 0x4;
    private static final int INPUT_CAP_DEVICE_SOURCE = 0x100;

    private DeviceUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Input types the device offers: bit n of inputTypes stands for the input type with code n.
     */
    public static List<NetspkEAamInputType> getInputTypes(NetspkEAamDevType devType) {
        // Example: inputTypes 0b101 yields the types with codes 0 and 2, in the enum's declaration
        // order; negative codes are dropped before shifting, and Stream.toList gives an
        // unmodifiable list.
        return Arrays.stream(NetspkEAamInputType.values())
                .filter(type -> type.getCode() >= 0 && (devType.getInputTypes() & (1 << type.getCode())) != 0)
                .toList();
    }

    /**
     * AUDIO for a device with an audio output, DISPLAY for one with a display, STROBE for one with
     * strobe lights.
     */
    public static List<DeviceCapability> getCapabilities(NetspkEAamDevType devType) {
        // Unlike getInputTypes, this returns a modifiable ArrayList.
        List<DeviceCapability> capabilities = new ArrayList<>();
        // A count above zero adds a capability; zero or a negative count leaves it out, so a type
        // with none gives an empty list.
        if (devType.getOutputNumber() > 0) {
            capabilities.add(DeviceCapability.AUDIO);
        }
        if (devType.getDisplayNumber() > 0) {
            capabilities.add(DeviceCapability.DISPLAY);
        }
        if (devType.getSled() > 0) {
            capabilities.add(DeviceCapability.STROBE);
        }
        return capabilities;
    }

    /**
     * Audio settings offered for the device's input, from the bits of inputCaps.
     */
    public static List<AudioSettingCapability> getAudioSettingsCapabilities(NetspkEAamDevType devType) {
        List<AudioSettingCapability> capabilities = new ArrayList<>();
        // Bits are tested one by one, so the order is fixed whatever the mask: inputCaps 0x106
        // gives DEVICE_SOURCE, ECHO_CANCELLATION, AUTOMATIC_GAIN_CONTROL, and 0x100 only
        // DEVICE_SOURCE.
        if ((devType.getInputCaps() & INPUT_CAP_DEVICE_SOURCE) != 0) {
            capabilities.add(AudioSettingCapability.DEVICE_SOURCE);
        }
        if ((devType.getInputCaps() & INPUT_CAP_ECHO_CANCELLATION) != 0) {
            capabilities.add(AudioSettingCapability.ECHO_CANCELLATION);
        }
        if ((devType.getInputCaps() & INPUT_CAP_AUTOMATIC_GAIN_CONTROL) != 0) {
            capabilities.add(AudioSettingCapability.AUTOMATIC_GAIN_CONTROL);
        }
        return capabilities;
    }
}
