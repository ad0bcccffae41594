/*
 * Assigns one target object, by type and id, to a template set.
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
public class AamTmplSetTargetBase {
	@Id(type=IdType.IDENTITY)
	Integer id;

	Long tmplsetid;
	Integer objecttype;
	Long objectid;
}
