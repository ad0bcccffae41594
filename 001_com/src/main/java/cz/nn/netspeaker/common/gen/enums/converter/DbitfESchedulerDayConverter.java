/*
 * Auto-applied JPA converter for DbitfESchedulerDay attributes; the enum class passed to super is
 * its only configuration.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfESchedulerDayConverter extends EnumConverterBase<DbitfESchedulerDay> {

    public DbitfESchedulerDayConverter() {
        super(DbitfESchedulerDay.class);
    }
}
