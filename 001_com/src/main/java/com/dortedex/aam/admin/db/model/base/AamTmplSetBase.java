/*
 * Template set row, which carries only its own id and the owning tmplid.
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
public class AamTmplSetBase {
	@Id(type=IdType.IDENTITY)
	Long id;

	Long tmplid;
}
