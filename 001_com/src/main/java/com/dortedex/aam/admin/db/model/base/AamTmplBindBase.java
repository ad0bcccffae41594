/*
 * Links a template, by tmplid, to one object, given by objecttype and objectid, with a schedule
 * sequence value.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamTmplBindBase {
	@Id(type=IdType.IDENTITY)
	protected Long id;

	protected Long tmplid;
	protected Integer objecttype;
	protected Long objectid;
	protected Long schedulesequence;
}
