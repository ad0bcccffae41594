/*
 * Pairs each kind of target with an id prefix string and the configuration update type linked to
 * it; Lombok exposes both through getters.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import cz.nn.common.enums.DbitfEUpdateType;

import lombok.Getter;

@Getter
public enum TargetType
{
	ZONE("zon_", DbitfEUpdateType.AAM_ZONE),
	DEVICE("dev_", DbitfEUpdateType.AAM_DEV_SINK),
	DEVICE_SOURCE("dsc_", DbitfEUpdateType.AAM_DEV_SOURCE),
	SITE("sit_", DbitfEUpdateType.AAM_SITE);

	private final String prefix;
	private final DbitfEUpdateType type;

	TargetType(String prefix, DbitfEUpdateType type)
	{
		this.prefix = prefix;
		this.type = type;
	}
}
