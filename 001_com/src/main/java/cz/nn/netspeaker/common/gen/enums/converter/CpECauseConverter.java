/*
 * JPA converter applied automatically to CpECause attributes, with conversion inherited from
 * EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.CpECause;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class CpECauseConverter extends EnumConverterBase<CpECause> {

    public CpECauseConverter() {
        super(CpECause.class);
    }
}
