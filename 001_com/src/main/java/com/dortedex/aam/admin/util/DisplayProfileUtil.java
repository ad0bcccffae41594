/*
 * Maps every display setting both ways between DisplayProfileJson and AamDisplayProfile, field by
 * field; only availability and colours change form on the way, the rest is copied as is, nulls
 * included.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.visualprofile.DisplayProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.EdisplayAvailability;
import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;

/**
 * Converts display profiles between their JSON form and aam_display_profile. The availability is
 * stored as two flags: OFF is enable false, ALWAYS_ON is enable true without presence detection
 * and PRESENCE_DETECTED is enable true with it. Colours are stored as RGB integers.
 */
public class DisplayProfileUtil {

    private DisplayProfileUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Copies every display setting of the JSON to the profile; the profile's id is kept.
     */
    public static void transformToDb(AamDisplayProfile profile, DisplayProfileJson json) {
        profile.setHours24(json.getUse24hourClock());
        profile.setDate(json.getShowDate());
        profile.setSecs(json.getShowSeconds());
        profile.setLanguageEnum(json.getDisplayLanguage());
        // Colours go through hexToRgb, so both long and short hex forms are accepted.
        profile.setBackcolour(hexToRgb(json.getBackgroundColourHex()));
        profile.setFontcolour(hexToRgb(json.getFontColourHex()));
        // A missing availability clears both flags instead of keeping the stored ones.
        if (json.getDisplayAvailability() == null) {
            profile.setEnable(null);
            profile.setDetect(null);
        } else {
            // Example: PRESENCE_DETECTED gives enable true, detect true; ALWAYS_ON gives true,
            // false; OFF gives false, false.
            profile.setEnable(json.getDisplayAvailability() != EdisplayAvailability.OFF);
            profile.setDetect(json.getDisplayAvailability() == EdisplayAvailability.PRESENCE_DETECTED);
        }
        profile.setStandbytime(json.getStandbyTime());
        profile.setBrightadapt(json.getAdaptive());
        profile.setBrightmin(json.getRangeMin());
        profile.setBrightmax(json.getRangeMax());
        profile.setBrightlevel(json.getLevel());
    }

    /**
     * Copies every display setting of the profile to the JSON.
     */
    public static void transformToJson(AamDisplayProfile profile, DisplayProfileJson json) {
        json.setUse24hourClock(profile.getHours24());
        json.setShowDate(profile.getDate());
        json.setShowSeconds(profile.getSecs());
        json.setDisplayLanguage(profile.getLanguageEnum());
        // A null colour stays null rather than being formatted.
        json.setBackgroundColourHex(profile.getBackcolour() != null ? SchedulerServiceUtils.rgbToHexString(profile.getBackcolour()) : null);
        json.setFontColourHex(profile.getFontcolour() != null ? SchedulerServiceUtils.rgbToHexString(profile.getFontcolour()) : null);
        // With enable null the JSON's availability is left as it was, so a fresh JSON keeps null.
        if (profile.getEnable() != null) {
            // detect only matters while enable is true; a null detect counts as false and gives
            // ALWAYS_ON.
            json.setDisplayAvailability(!profile.getEnable() ? EdisplayAvailability.OFF
                    : Boolean.TRUE.equals(profile.getDetect()) ? EdisplayAvailability.PRESENCE_DETECTED : EdisplayAvailability.ALWAYS_ON);
        }
        json.setStandbyTime(profile.getStandbytime());
        json.setAdaptive(profile.getBrightadapt());
        json.setRangeMin(profile.getBrightmin());
        json.setRangeMax(profile.getBrightmax());
        json.setLevel(profile.getBrightlevel());
    }

    /**
     * "#rrggbb" or the short form "#rgb" as an RGB integer; null stays null.
     */
    private static Integer hexToRgb(String hex) {
        if (hex == null) {
            return null;
        }
        // Only a four-character value is treated as short form, so "#abc" becomes "#aabbcc"; every
        // other length goes on unchanged.
        if (hex.length() == 4) {
            hex = "#" + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2) + hex.charAt(3) + hex.charAt(3);
        }
        return SchedulerServiceUtils.getHexToRgb(hex);
    }
}
