/*
 * JPA converter auto-applied to every DbItfESchedulerCalendarUpdateTag entity attribute; it adds
 * no methods and inherits conversion from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbItfESchedulerCalendarUpdateTag;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbItfESchedulerCalendarUpdateTagConverter extends EnumConverterBase<DbItfESchedulerCalendarUpdateTag> {

    public DbItfESchedulerCalendarUpdateTagConverter() {
        super(DbItfESchedulerCalendarUpdateTag.class);
    }
}
