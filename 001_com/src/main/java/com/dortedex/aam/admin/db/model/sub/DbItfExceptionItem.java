/*
 * Entity subclass for an exception item that presents its separate day, month and year fields as
 * one LocalDate and its type code as an enum.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.DbItfExceptionItemBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfEExceptionType;

import java.time.LocalDate;

import lombok.EqualsAndHashCode;

/**
 * Equality and hash code defer to the superclass, since this class declares no fields of its own.
 */
@EqualsAndHashCode(callSuper = true)
public class DbItfExceptionItem extends DbItfExceptionItemBase {

	public void setDate(LocalDate date) {
		this.day = date.getDayOfMonth();
		this.month = date.getMonthValue();
		this.year = date.getYear();
	}

	/**
	 * LocalDate.of rejects impossible combinations, so day 31 with month 4 throws
	 * DateTimeException instead of rolling over.
	 */
	public LocalDate getDate() {
		return LocalDate.of(this.year, this.month, this.day);
	}

	public void setTypeEnum(DbitfEExceptionType type) {
		if (type == null) {
			this.type = null;
		} else {
			this.type = type.getCode();
		}
	}

	public DbitfEExceptionType getTypeEnum() {
		EnumConverterBase<DbitfEExceptionType> enumConverterBase = new EnumConverterBase<>(DbitfEExceptionType.class);
		return enumConverterBase.convertToEntityAttribute(this.type);
	}
}
