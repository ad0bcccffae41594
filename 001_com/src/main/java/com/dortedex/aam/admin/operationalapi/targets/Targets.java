/*
 * JSON shape of one target: the id, name and kind are always present, while status, children and
 * sources depend on the kind. NON_NULL omits every field that is null, and the Swagger annotations
 * only describe the fields.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One target of the operational API: a zone, the site or a device output. Fields that do not
 * apply to the kind of target are left out of the JSON.
 */
@Schema(description = "Target object")
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Targets {

	@Schema(description = "Unique target id", example = "zon_1", requiredMode = Schema.RequiredMode.REQUIRED)
	String id;

	@Schema(description = "Name of the target", example = "Entrance", requiredMode = Schema.RequiredMode.REQUIRED)
	String niceName;

	@Schema(description = "Kind of the target", example = "physicalZone",
			allowableValues = {"physicalZone", "destination", "site", "device", "outputStream"},
			requiredMode = Schema.RequiredMode.REQUIRED)
	String type;

	/**
	 * Omitted from the JSON whenever it is null.
	 */
	@Schema(description = "State of a device or output stream", example = "online",
			allowableValues = {"online", "offline", "playing", "unmanaged"},
			requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	String status;

	/**
	 * Starts as false, so it is written to the JSON even when never set.
	 */
	@Schema(description = "true, if the target plays audio", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
	Boolean enabled = false;

	/**
	 * Omitted when null, but an empty list is still written.
	 */
	@ArraySchema(arraySchema = @Schema(description = "Ids of the targets inside a zone or site", example = "[\"zon_2\",\"dev_15\"]"),
			schema = @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED))
	List<String> children;

	@ArraySchema(arraySchema = @Schema(description = "Inputs of a device"),
			schema = @Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED))
	List<TargetSource> sources;
}
