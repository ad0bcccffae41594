/*
 * JPA converter applied automatically to FsEResult attributes, with conversion inherited from
 * EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.FsEResult;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class FsEResultConverter extends EnumConverterBase<FsEResult> {

    public FsEResultConverter() {
        super(FsEResult.class);
    }
}
