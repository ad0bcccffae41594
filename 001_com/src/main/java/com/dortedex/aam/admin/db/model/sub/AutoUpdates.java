/*
 * Holds the update check's status and period as raw codes, with enum views that EnumConverterBase
 * builds on each read.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEPeriod;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEStatus;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of auto_updates: the state of the automatic update check (status an AutoUpdateEStatus
 * code) and how often it runs (period an AutoUpdateEPeriod code).
 */
@Getter
@Setter
@ToString
public class AutoUpdates {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer status;

    protected Integer period;

    /**
     * A new converter is built on each call, so the result always follows the current column.
     */
    public AutoUpdateEStatus getStatusEnum() {
        return new EnumConverterBase<>(AutoUpdateEStatus.class).convertToEntityAttribute(status);
    }

    public AutoUpdateEPeriod getPeriodEnum() {
        return new EnumConverterBase<>(AutoUpdateEPeriod.class).convertToEntityAttribute(period);
    }

    /**
     * Stores the period's code; unlike the null-tolerant setters elsewhere, a null argument throws
     * NullPointerException.
     */
    public void setPeriodEnum(AutoUpdateEPeriod periodEnum) {
        period = periodEnum.getCode();
    }
}
