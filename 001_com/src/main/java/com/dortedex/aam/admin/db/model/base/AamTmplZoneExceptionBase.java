/*
 * Connects a template and a zone to an exception group, one row per combination.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper=true)
public class AamTmplZoneExceptionBase {
	
	@Id(type=IdType.IDENTITY)
	private Long id;
	
	private Long templateid;
	
	private Long zoneid;

	private Long exceptiongroupid;	
}
