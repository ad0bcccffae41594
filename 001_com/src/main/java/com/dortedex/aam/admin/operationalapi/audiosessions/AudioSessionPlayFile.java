/*
 * Play request that holds audio file ids or a single playlist id, a repeat count and optional
 * visual settings. Bean Validation calls isValidPlaylist, which uses containsPlaylistId and
 * isPlaylistId to find a playlist entry and then requires that entry to stand alone.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AudioSessionPlayFile extends DirtyFieldJson {

    @ArraySchema(arraySchema = @Schema(description = "The ids of the audio files to play", example = "[\"15\",\"19\"]"),
            schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
    List<String> fileIds;

    @Schema(description = "Indicating number of times the audio files will be played. A number lower or equal to zero " +
            "indicates an infinite number of repetitions (stopped by calling stopAudioFiles or deleting the audioSession)",
            defaultValue = "1", requiredMode = Schema.RequiredMode.NOT_REQUIRED, example = "5")
    Integer repeat;

    @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. False if no visuals should be used. Only for type ONEWAY.", implementation = NetspkEAamDefaultBool.class)
    private NetspkEAamDefaultBool visualProfileEnabled;

    @Schema(description = "Id of visual profile.")
    @VisualProfileExists(required = false)
    private Long visualProfileId;

    @Schema(description = "Custom text which overrides default text from visual profile. Only for type ONEWAY")
    @SupportedCharset(required = false)
    private String customText;

    /**
     * A list with no playlist entry always passes, and so does a null list. ["plst_3"] passes when
     * the other four fields are null. ["plst_3","15"] fails because the size is 2, and ["plst_3"]
     * with repeat 5 also fails.
     */
    @JsonIgnore
    @AssertTrue(message = "Only one playlist may be used and when playlist is used fileIds must not contain any other files and " +
            "repeat, visualProfileEnabled, visualProfileId and customText must not be set.")
    public boolean isValidPlaylist() {
        if (containsPlaylistId()) {
            // fileIds is non-null here because containsPlaylistId returned true.
            return fileIds.size() == 1
                    && repeat == null
                    && visualProfileEnabled == null
                    && visualProfileId == null
                    && customText == null;
        } else {
            return true;
        }
    }

    @JsonIgnore
    public boolean containsPlaylistId() {
        // anyMatch stops at the first playlist entry. An empty list yields false.
        return fileIds != null && fileIds.stream()
                .anyMatch(this::isPlaylistId);
    }

    @JsonIgnore
    private boolean isPlaylistId(String id) {
        // A null or blank id is counted as a playlist id. So [" "] alone passes isValidPlaylist,
        // but ["", "15"] fails the single-entry check.
        if (id == null || id.isBlank()) {
           return true;
        } else {
            return id.startsWith("plst_");
        }
    }
}
