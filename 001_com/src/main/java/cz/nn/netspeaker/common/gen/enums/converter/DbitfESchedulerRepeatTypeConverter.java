/*
 * JPA converter that autoApply attaches to all DbitfESchedulerRepeatType entity attributes, with
 * every conversion step inherited from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfESchedulerRepeatTypeConverter extends EnumConverterBase<DbitfESchedulerRepeatType> {

    public DbitfESchedulerRepeatTypeConverter() {
        super(DbitfESchedulerRepeatType.class);
    }
}
