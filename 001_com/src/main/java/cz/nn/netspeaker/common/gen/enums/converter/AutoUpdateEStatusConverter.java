/*
 * JPA converter that autoApply attaches to every AutoUpdateEStatus entity attribute, reusing
 * EnumConverterBase logic.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEStatus;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AutoUpdateEStatusConverter extends EnumConverterBase<AutoUpdateEStatus> {

    public AutoUpdateEStatusConverter() {
        super(AutoUpdateEStatus.class);
    }
}
