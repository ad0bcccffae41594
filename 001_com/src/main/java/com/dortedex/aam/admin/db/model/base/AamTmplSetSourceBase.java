/*
 * Places one source in a template set; sequence holds its position among the set's sources.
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
public class AamTmplSetSourceBase {
	/**
	 * This key is Integer while tmplsetid and sourceid are Long.
	 */
	@Id(type=IdType.IDENTITY)
	Integer id;

	Long tmplsetid;
	Long sourceid;
	Integer sequence;
}
