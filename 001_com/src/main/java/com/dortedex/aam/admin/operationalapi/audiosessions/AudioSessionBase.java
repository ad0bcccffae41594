/*
 * Request fields shared by every audio session: the target ids, a priority group name and a
 * client-chosen id. Lombok generates a getter and setter for each field. The Swagger annotations
 * only shape the published API schema.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Base audio session object.")
public class AudioSessionBase {

    /**
     * Element ids are plain strings with no validation annotation, so a target of a type other
     * than zone or device is not rejected here.
     */
    @ArraySchema(arraySchema = @Schema(description = "The targets of this audio session. Targets of type \"physicalZone\" and \"device\" are accepted."
            , example = "[\"zon_1\",\"dev_15\"]"),
            schema = @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED))
    List<String> targets;

    /**
     * The priority is stored as a free String. SourcePriorityGroup only documents the allowed
     * values in the schema and is not enforced in this class.
     */
    @Schema(description = "The priority parameter indicates the relative priority of an audio session compared to other " +
            "audio playing. Sessions with a higher priority will automatically silence lower priority audio sessions in " +
            "the same targets. If multiple API audio sessions are active simultaneously with the same priority to the same " +
            "targets, the first audio session will have higher priority. The audio session priority levels (high, medium, low) " +
            "correspond to the paging priority groups in the web interface in Scheduling & Destinations > Content Priorities > Paging. " +
            "New audio sessions will be placed at the lowest priority in the priority group.", example = "HIGH", implementation = SourcePriorityGroup.class, defaultValue = "LOW"
            , requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    String prio;

    @Schema(description = "Custom ID to uniquely identify audio session", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
    String customId;

}
