/*
 * Mutable bean holding the common device columns, with Lombok supplying the no-arg constructor,
 * accessors and toString. Fields are protected and boxed, so subclasses reach them directly and
 * any of them may be null when unset.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Device
 */
@NoArgsConstructor
@Getter
@Setter
@ToString
public class AamDevAllBase {
	protected String stringid;

	/**
	 * Marked as the identity-typed key for the nnmapper mapping.
	 */
	@Id(type = IdType.IDENTITY)
	protected Integer id;

	protected String description;
	protected String fwversion;
	protected String ipaddr;
	protected String name;
	protected String productname;

	protected Integer type;

	protected Integer status;
	protected Boolean enabled;
	protected Boolean managed;
	protected Boolean multicastSuccess;
	protected Boolean multicastEnabled;

	protected Integer powerStatus;
	protected Integer ptpStatus;

	protected Integer syncstatus;
}
