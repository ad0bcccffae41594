/*
 * Turns the stored prop rows of a volume control zone back into the values the API reports. Every
 * reader goes through categories, which gives an empty list when the zone has no prop or no row
 * list. The numeric readers take their value from the first row through firstValue, and
 * extractMute reads the same first row.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Reads the settings of a volume control zone. A volume control stores the same volume values in
 * every category row of its prop (one row per content type), so the values are read from the
 * first row. Volumes are in thousandths of the API unit; without rows an offset reads 0.
 */
public class VolumeControlUtils {

    private VolumeControlUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The content types the volume control applies to.
     */
    public static List<NetspkEAamSourceCategory> extractCategories(AamZone zone) {
        // Rows without a category and categories without a type are skipped. distinct keeps the
        // first appearance of each type in row order, so two rows of one type report it once.
        return categories(zone).stream()
                .map(AamPropCategory::getAamCategory)
                .filter(Objects::nonNull)
                .map(category -> category.getTypeEnum())
                .filter(Objects::nonNull)
                .distinct()
                .toList();
    }

    public static Integer extractMinOffset(AamZone zone) {
        return firstValue(zone, AamPropCategory::getMinvolume);
    }

    public static Integer extractMaxOffset(AamZone zone) {
        return firstValue(zone, AamPropCategory::getMaxvolume);
    }

    public static Integer extractCurrentOffset(AamZone zone) {
        return firstValue(zone, AamPropCategory::getVolume);
    }

    public static Integer extractDefaultOffset(AamZone zone) {
        return firstValue(zone, AamPropCategory::getDefvolume);
    }

    /**
     * True when the categories are muted, false otherwise; null for a volume control without
     * categories.
     */
    public static Boolean extractMute(AamZone zone) {
        // Only the TRUE code counts as muted, so a row that holds FALSE or DEFAULT reads false.
        return firstCategory(zone)
                .map(category -> Objects.equals(category.getMute(), NetspkEAamDefaultBool.TRUE.getCode()))
                .orElse(null);
    }

    /**
     * Whether users may change the mute state; null when not set.
     */
    public static Boolean extractMuteEnable(AamZone zone) {
        // Read from the prop itself and not from its rows, so it is available even for a control
        // without categories.
        return zone.getAamProp() != null ? zone.getAamProp().getMuteenable() : null;
    }

    private static Integer firstValue(AamZone zone, Function<AamPropCategory, Integer> value) {
        // Optional.map turns a null result into an empty Optional, so a first row whose field is
        // null also reads 0, the same as having no rows.
        return firstCategory(zone).map(value).orElse(0);
    }

    private static Optional<AamPropCategory> firstCategory(AamZone zone) {
        return categories(zone).stream().findFirst();
    }

    private static List<AamPropCategory> categories(AamZone zone) {
        // The prop's own list is returned and not a copy, so callers see the live rows; List.of()
        // covers the empty case.
        if (zone.getAamProp() == null || zone.getAamProp().getAamPropCategories() == null) {
            return List.of();
        }
        return zone.getAamProp().getAamPropCategories();
    }
}
