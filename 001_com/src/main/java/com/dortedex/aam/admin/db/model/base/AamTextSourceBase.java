/*
 * Minimal text source row: an id, the site it belongs to, a type code and the sentence text.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamTextSourceBase {
	@Id(type=IdType.IDENTITY)
	protected Long id;

	protected Long siteid;
	protected Integer type;
	protected String sentence;
}
