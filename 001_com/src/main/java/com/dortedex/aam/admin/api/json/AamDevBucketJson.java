/*
 * Request body that applies one output gain to many devices at once, picked by their MAC
 * addresses.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.MACAddress;
import com.dortedex.aam.admin.validation.annotation.OutputGain;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class AamDevBucketJson extends DirtyFieldJson {

    @Schema(example = "[ \"00:0a:95:9d:68:31\", \"00:0a:95:9d:68:32\", \"00:0a:95:9d:68:33\" ]", description = "MAC addresses for which to set parameter(s)")
    private List<@MACAddress String> macs;

    /**
     * NON_NULL leaves a null gain out of the JSON, and required = false lets it stay null, which
     * means the gain is left unchanged; -200 is -0.2 in the thousandths scale, so the range runs
     * from -100000 (-100) to 0.
     */
    @Schema(example = "-200", description = "Output gain of the speaker in percent (TV volume) like units in range < -100000, 0> * 1000. When not populated it is not changed.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @OutputGain(required = false)
    private Integer outputGain;
}
