/*
 * Auto-applied JPA converter for CcEDestType attributes; it only hands the enum class to
 * EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.CcEDestType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class CcEDestTypeConverter extends EnumConverterBase<CcEDestType> {

    public CcEDestTypeConverter() {
        super(CcEDestType.class);
    }
}
