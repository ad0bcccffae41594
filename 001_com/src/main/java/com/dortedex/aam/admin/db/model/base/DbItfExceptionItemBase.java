/*
 * Bean of the db_itf_exception_item columns with Lombok accessors. Its ids are Long, not Integer
 * like most other models.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of db_itf_exception_item: a day (day, month, year) of an exception group on which
 * schedulers behave differently; type is a DbitfEExceptionType code.
 */
@Getter
@Setter
@ToString
public class DbItfExceptionItemBase {

    @Id(type = IdType.IDENTITY)
    protected Long id;

    /**
     * Exception group the day belongs to, also a Long.
     */
    protected Long exceptiongroupid;

    protected Integer type;

    /**
     * The date is held as three separate integers and is not validated here. For example, day 31
     * with month 2 is not rejected by this class.
     */
    protected Integer day;

    protected Integer month;

    protected Integer year;
}
