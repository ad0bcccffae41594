/*
 * Request body for the target patch endpoint, holding the desired enabled state on top of
 * DirtyFieldJson.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Object for enabling/disabling targets")
public class TargetsModify extends DirtyFieldJson
{
	/**
	 * A primitive, so a body that omits the field deserializes as false rather than null.
	 */
	@Schema(description = "Indicates if a target should play audio. For a destination, " +
			"all mapped sources will be stopped, but other audio can still play in the destination's targets.",
			requiredMode = Schema.RequiredMode.REQUIRED)
	boolean enabled;
}
