/*
 * Shared shape of the clock display settings, extended by the device and global display profile
 * variants. Every field is a wrapper type, enum or String, so a missing value stays null. Each
 * constraint below accepts null and checks a value only when one is present. Besides the per-field
 * limits, one cross-field rule ties the adaptive brightness bounds together through isRangeValid.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayLang;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for display profile JSON
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class DisplayProfileJson extends DirtyFieldJson {

    @Schema(description = "Flag wether to use 24 hour clock or not")
    private Boolean use24hourClock;

    @Schema(description = "Flag wether to show date or not")
    private Boolean showDate;

    @Schema(description = "Flag wether to show seconds or not")
    private Boolean showSeconds;

    @Schema(description = "Language localization of the display clock")
    private NetspkEAamDisplayLang displayLanguage;

    /**
     * Accepts a hash followed by exactly six or exactly three hex digits in either case. So
     * #1a2B3c and #FFF pass, while #FFFF fails, as does 1a2B3c without the hash.
     */
    @Pattern(regexp = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
    @Schema(description = "Background colour RGB #000000 - #FFFFFF")
    private String backgroundColourHex;

    @Pattern(regexp = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
    @Schema(description = "Font colour RGB #000000 - #FFFFFF")
    private String fontColourHex;

    @Schema(description = "Display availability trigger")
    private EdisplayAvailability displayAvailability;

    /**
     * Values from 1 to 60 inclusive pass; 0 or 61 is rejected, and null is not checked.
     */
    @Min(1)
    @Max(60)
    @Schema(description = "Time when the display should be turned on if displayAvailability is set to PRESENCE_DETECTED")
    private Integer standbyTime;

    @Schema(description = "Flag wether to use adaptive brightness or not")
    private Boolean adaptive;

    /**
     * Each of rangeMin, rangeMax and level is limited to 1 through 7 on its own. The ordering of
     * rangeMin against rangeMax is checked separately by isRangeValid.
     */
    @Min(1)
    @Max(7)
    @Schema(description = "Minimum brightness level when adaptive brightness is enabled")
    private Integer rangeMin;

    @Min(1)
    @Max(7)
    @Schema(description = "Maximum brightness level when adaptive brightness is enabled")
    private Integer rangeMax;

    @Min(1)
    @Max(7)
    @Schema(description = "Brightness level when adaptive brightness is disabled")
    private Integer level;

    /**
     * Bean Validation treats this is-prefixed method as the getter of a boolean property and
     * reports the message when it returns false. JsonIgnore keeps Jackson from treating it as a
     * JSON property.
     */
    @JsonIgnore
    @AssertTrue(message = "Invalid range. Minimum value must be less than or equal to maximum value")
    private boolean isRangeValid() {
        // With a bound missing there is no pair to compare, so the check passes. For example,
        // rangeMin 5 with rangeMax null is valid, rangeMin 5 with rangeMax 3 fails below, and 3
        // with 3 passes.
        if (rangeMin == null || rangeMax == null) {
            return true;
        }

        return rangeMin <= rangeMax;
    }
}
