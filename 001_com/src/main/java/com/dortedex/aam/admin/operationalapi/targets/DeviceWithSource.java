/*
 * Pairs a device target id with one of its input ids; Lombok gives the accessors, and the schema
 * marks both fields optional.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * A device target together with one of its inputs.
 */
@Schema(description = "Device with its input")
@Getter
@Setter
public class DeviceWithSource {

	@Schema(description = "Target id of the device", example = "dev_15", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	String id;

	/**
	 * Null when the client leaves it out.
	 */
	@Schema(description = "Id of the device input; may be left out when the device has only one", example = "dsc_15",
			requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	String sourceId;
}
