/*
 * JPA converter applied automatically to AppEResult attributes, with conversion inherited from
 * EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AppEResult;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AppEResultConverter extends EnumConverterBase<AppEResult> {

    public AppEResultConverter() {
        super(AppEResult.class);
    }
}
