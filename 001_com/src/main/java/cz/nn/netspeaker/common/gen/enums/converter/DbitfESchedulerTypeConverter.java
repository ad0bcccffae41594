/*
 * Auto-applied JPA converter for DbitfESchedulerType attributes; the enum class passed to super is
 * its only configuration.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfESchedulerTypeConverter extends EnumConverterBase<DbitfESchedulerType> {

    public DbitfESchedulerTypeConverter() {
        super(DbitfESchedulerType.class);
    }
}
