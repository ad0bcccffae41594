/*
 * Auto-applied JPA converter for CcESc, inheriting all conversion from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.CcESc;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class CcEScConverter extends EnumConverterBase<CcESc> {

    public CcEScConverter() {
        super(CcESc.class);
    }
}
