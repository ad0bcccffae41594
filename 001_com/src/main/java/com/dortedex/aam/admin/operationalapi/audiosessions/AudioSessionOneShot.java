/*
 * Puts the play-file settings into the same JSON object as the base session fields instead of
 * nesting them under "files".
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import lombok.Getter;

@Getter
public class AudioSessionOneShot extends AudioSessionBase {

    @JsonUnwrapped
    AudioSessionPlayFile files;

    /**
     * Written by hand because Lombok generates only getters here, and unwrapping applies when the
     * object is deserialized.
     */
    @JsonUnwrapped
    public void setFiles(AudioSessionPlayFile files) {
        this.files = files;
    }

}
