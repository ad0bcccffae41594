/*
 * Describes one input source of a device as an id, a name and an enabled flag; all three are
 * marked required in the generated schema, and Lombok provides the accessors.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TargetSource {

	@Schema(description = "Unique device source id", example = "dev_src_15", requiredMode = Schema.RequiredMode.REQUIRED)
	String id;

	@Schema(description = "Name of device source id", example = "Line-In", requiredMode = Schema.RequiredMode.REQUIRED)
	String name;

	@Schema(description = "true, if device's input is enabled", example = "true", requiredMode = Schema.RequiredMode.REQUIRED)
	Boolean enabled;
}
