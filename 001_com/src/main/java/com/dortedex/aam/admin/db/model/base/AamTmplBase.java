/*
 * Template row with site, type, name and category.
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
public class AamTmplBase {
	@Id(type=IdType.IDENTITY)
	Long id;

	Long siteid;
	protected Integer type;
	String name;
	Long categoryid;
}
