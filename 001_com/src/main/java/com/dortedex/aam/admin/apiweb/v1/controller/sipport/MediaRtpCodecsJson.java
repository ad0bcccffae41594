/*
 * Wraps one list of MediaRtpProfileCodecJson entries for JSON. Entries already in the profile
 * carry an id and the others have none, so the id tells the two groups in the list apart.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipport;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Audio codecs of a SIP server in priority order: those in the profile, then the supported ones
 * that are not.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class MediaRtpCodecsJson {

    @Schema(description = "Codecs in priority order")
    private List<MediaRtpProfileCodecJson> codecs;
}
