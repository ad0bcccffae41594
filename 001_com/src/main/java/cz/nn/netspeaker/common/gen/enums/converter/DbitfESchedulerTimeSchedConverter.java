/*
 * JPA converter that autoApply attaches to all DbitfESchedulerTimeSched entity attributes, with
 * conversion inherited from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerTimeSched;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfESchedulerTimeSchedConverter extends EnumConverterBase<DbitfESchedulerTimeSched> {

    public DbitfESchedulerTimeSchedConverter() {
        super(DbitfESchedulerTimeSched.class);
    }
}
