/*
 * Full visual profile as exchanged with clients: text display settings, playback limits, an
 * embedded light profile and read-only usage flags. Editable numeric fields carry ranges that
 * apply only to non-null values, and text goes through the custom SupportedCharset constraint. The
 * usage flags are primitive booleans, so they are never null.
 */
package com.dortedex.aam.admin.api.json.visualprofile;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayTextLayout;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Class for visual profile JSON
 */
@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class VisualProfileJson extends DirtyFieldJson {

    @Schema(description = "Id of visual profile", accessMode = Schema.AccessMode.READ_ONLY)
    private Long id;

    /**
     * Size counts characters, so up to 256 characters pass and null passes; description has the
     * same limit.
     */
    @Schema(description = "Name of visual profile")
    @Size(max = 256)
    private String name;

    @Schema(description = "Description of visual profile")
    @Size(max = 256)
    private String description;

    @Schema(description = "Text message. Supported encoding: Latin 1 (ISO/IEC 8859-1), "
            + "Latin CE (ISO/IEC 8859-2), Greek (ISO/IEC 8859-7), "
            + "Cyrillic (ISO/IEC 8859-5), Hebrew (ISO/IEC 8859-8)")
    @SupportedCharset(required = false)
    private String text;

    @Schema(description = "Text layout option", implementation = NetspkEAamDisplayTextLayout.class)
    private NetspkEAamDisplayTextLayout textLayout;

    @Min(1)
    @Max(10)
    @Schema(description = "Speed of text scroll. 1 - the slowest, 10 - the fastest")
    private Integer scrollSpeed;

    /**
     * Neither colour field here declares a format constraint, so any string passes validation of
     * this object, including one without a leading hash.
     */
    @Schema(description = "Font colour RGB #000000 - #FFFFFF")
    private String fontColourHex;

    @Schema(description = "Background colour RGB #000000 - #FFFFFF")
    private String backgroundColourHex;

    @Schema(description = "True if text should be synchronized with audio")
    private Boolean audioSync;

    /**
     * -1 (infinite) to 5 pass validation when set; null skips the check.
     */
    @Min(-1)
    @Max(5)
    @Schema(description = "Repeat count. -1 for infinite")
    private Integer repetition;

    @Schema(description = "True if limitation should be done by duration. False by repetition")
    private Boolean timeLimit;

    /**
     * Accepts 1 to 30 inclusive when set. Nothing in this class ties it to timeLimit or
     * repetition.
     */
    @Min(1)
    @Max(30)
    @Schema(description = "Playback time (s)")
    private Integer duration;

    @Schema(description = "True if light profile should be used", accessMode = Schema.AccessMode.READ_ONLY)
    private Boolean lightEnabled;

    /**
     * Without Valid on this field, validating a VisualProfileJson does not cascade into the light
     * profile. Its colour and range constraints apply only when a LightProfileJson is validated on
     * its own.
     */
    @Schema(description = "Configuration of light profile")
    private LightProfileJson lightProfile;

    /**
     * These primitive read-only flags default to false. Lombok generates isPagingDefault,
     * isAnnouncementDefault and isUsed, which Jackson maps back to the field names.
     */
    @Schema(description = "True if profile is used as default one for paging", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean pagingDefault;

    @Schema(description = "True if profile is used as default one for announcement", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean announcementDefault;

    @Schema(description = "True if profile is used", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean used;
}
