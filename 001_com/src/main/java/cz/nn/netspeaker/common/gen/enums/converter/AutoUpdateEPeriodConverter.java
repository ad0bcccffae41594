/*
 * JPA converter that autoApply attaches to every AutoUpdateEPeriod entity attribute, reusing
 * EnumConverterBase logic.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEPeriod;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AutoUpdateEPeriodConverter extends EnumConverterBase<AutoUpdateEPeriod> {

    public AutoUpdateEPeriodConverter() {
        super(AutoUpdateEPeriod.class);
    }
}
