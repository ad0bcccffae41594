package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.enums.AamPrePostOption;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * VoIP port.
 */
@Getter
@Setter
@FieldNameConstants
public class VoipJson extends DirtyFieldJson {

    /** SIP Phone number. */
    @Schema(description = "SIP Phone number", example = "22553")
    private String phoneNumber;

    /** Source id of the input type source of the speakers microphone. */
    @Schema(description = "Source id of the input type source of the speakers microphone", example = "1234")
    private String speakerMicSrcId;

    /** Options to choose pre/post tones. */
    @Schema(description = "Options to choose pre/post tones. Possible values: SYSTEM_DEFAULT, CUSTOM", example = "SYSTEM_DEFAULT")
    private AamPrePostOption prePostOption;

    /** Library item ID of audio file used for pre-announcement. */
    @Schema(description = "Library item ID of audio file used for pre-announcement", example = "3")
    private Integer preFileId;

    /** Title of pre-tone file. */
    @Schema(description = "Title of pre-tone file", accessMode = Schema.AccessMode.READ_ONLY)
    private String preFileTitle;

    /** Status of pre-tone file. */
    @Schema(description = "Status of pre-tone file", implementation = AamFsResultStatus.class, accessMode = Schema.AccessMode.READ_ONLY)
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private AamResultStatus preFileStatus;

    /** True, if pre-announcement is used. */
    @Schema(description = "True, if pre-announcement is used")
    private boolean preEnabled;

    /** Library item ID of audio file used for post-announcement. */
    @Schema(description = "Library item ID of audio file used for post-announcement", example = "10")
    private Integer postFileId;

    /** Status of post-tone file. */
    @Schema(description = "Status of post-tone file", implementation = AamFsResultStatus.class, accessMode = Schema.AccessMode.READ_ONLY)
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private AamResultStatus postFileStatus;

    /** Title of post-tone file. */
    @Schema(description = "Title of post-tone file", accessMode = Schema.AccessMode.READ_ONLY)
    private String postFileTitle;

    /** True, if post-announcement is used. */
    @Schema(description = "True, if post-announcement is used")
    private boolean postEnabled;

    /** Name of speakerMicSrc. Filled only for PAGING_2WAY. */
    @Schema(description = "Name of speakerMicSrc. Filled only for PAGING_2WAY", accessMode = Schema.AccessMode.READ_ONLY)
    private String sourceName;
}
