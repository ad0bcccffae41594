/*
 * Login history entry giving a user id, an event code and the time it occurred.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamUserLoginHistoryBase {
	@Id(type = IdType.IDENTITY)
	protected Integer id;

	protected Integer userid;
	protected Integer event;
	protected LocalDateTime time;
}
