/*
 * Short volume control form, nested in accessories and in physical zones. The constructor takes
 * the id and then the name.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A volume control (a zone of type VOLUME) named by id and name.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VolumeControlShortJson {

    /**
     * Identifies the VOLUME zone behind the control.
     */
    @Schema(example = "12", description = "ID of volume control")
    private Integer id;

    @Schema(example = "Room 1 controller", description = "Name of volume control")
    private String name;
}
