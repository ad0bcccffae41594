/*
 * JPA converter that autoApply attaches to all DbitfESchedulerEndType entity attributes, with
 * conversion inherited from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfESchedulerEndTypeConverter extends EnumConverterBase<DbitfESchedulerEndType> {

    public DbitfESchedulerEndTypeConverter() {
        super(DbitfESchedulerEndType.class);
    }
}
