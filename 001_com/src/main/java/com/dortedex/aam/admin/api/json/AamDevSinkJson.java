/*
 * Read model of one device sink: ids and names, output gain in two scales, the stream it is
 * listening to, and its zones. The two primitive booleans always appear in the JSON, while zones
 * is dropped when null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class AamDevSinkJson extends DirtyFieldJson {

    @Schema(example = "123", description = "Id of device sink")
    private Integer id;

    @Schema(example = "AXIS C1004-E (ACCC8F01329A)", description = "Name of device")
    private String deviceName;

    @Schema(example = "Sink 123", description = "Name of device sink. It is obtained by site API request.")
    private String name;

    /**
     * The same gain in two units: this one in thousandths of the percent-like scale (-500 is
     * -0.5), the next one in dB.
     */
    @Schema(example = "-500", description = "Output gain of the speaker in percent (TV volume) like units * 1000")
    private Integer outputGain;

    @Schema(example = "-500", description = "Output gain of the speaker in [dB] units")
    private Integer outputGainDB;

    private AamDevSinkStatJson stream;

    /**
     * A primitive boolean is never null and defaults to false; Lombok names its getter isInZone,
     * which Jackson maps back to the property "inZone".
     */
    @Schema(example = "false", description = "Read only value whether sink has assigned a zone. It’s possible to filter out devices without zones but when more sinks present in a device this provide ability to distinguish which concrete sink hasn’t zone.")
    private boolean inZone;

    /**
     * NON_NULL drops the list when it is null, but an empty list is still written out.
     */
    @Schema(description = "Assigned zones")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ZoneShortJson> zones;

    /**
     * Also primitive, so it is written out as false unless it is set.
     */
    private boolean testToneIsPlaying;
}
