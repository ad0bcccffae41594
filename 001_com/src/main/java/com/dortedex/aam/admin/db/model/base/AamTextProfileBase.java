/*
 * Text profile row for a site, with layout, scroll speed, colours, repetition and duration; Lombok
 * generates the getters and setters.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamTextProfileBase {
	@Id(type=IdType.IDENTITY)
	protected Long id;

	protected Long siteid;
	/**
	 * The three primitive booleans default to false and can never be null, unlike the
	 * wrapper-typed fields.
	 */
	protected boolean light;
	protected Long lightprofileid;
	protected Long sourceid;
	protected String name;
	protected String description;
	protected Integer textlayout;
	protected Integer scrollspeed;
	protected Integer fontcolour;
	protected Integer backcolour;
	protected boolean audiosync;
	protected Integer repetition;
	protected Integer duration;
	protected boolean timelimit;
}
