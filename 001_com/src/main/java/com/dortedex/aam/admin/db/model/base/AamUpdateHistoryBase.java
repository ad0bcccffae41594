/*
 * Update history entry recording which object changed, who made the change, the event code, tags,
 * a specific text with its own event code, and when it happened.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamUpdateHistoryBase {
	/**
	 * The key is Integer while the other columns are also Integer codes, so types must match the
	 * stored values.
	 */
	@Id(type = IdType.IDENTITY)
	protected Integer id;

	protected Integer siteid;
	protected Integer objecttype;
	protected Integer objectid;
	protected Integer ownertype;
	protected Integer ownerid;
	protected Integer event;
	protected Integer tags;
	protected String specific;
	protected Integer specificevent;
	protected LocalDateTime time;
}
