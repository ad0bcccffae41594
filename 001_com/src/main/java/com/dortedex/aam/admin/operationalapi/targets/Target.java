/*
 * Mutable holder filled once a target id is looked up; Lombok gives only the accessors.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import lombok.Getter;
import lombok.Setter;

/**
 * A target id resolved to its row: the kind of target, the id in its table, and the loaded zone,
 * site or device sink (with its device), whichever the kind is.
 */
@Getter
@Setter
public class Target {

	private TargetType type;

	/**
	 * A primitive int, so it reads 0 until set.
	 */
	private int tableId;

	private AamZone zone;

	private AamSite site;

	private AamDevSink sink;
}
