/*
 * Auto-applied JPA converter for AppEResultType; the constructor's class token is its only
 * type-specific input.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class AppEResultTypeConverter extends EnumConverterBase<AppEResultType> {

    public AppEResultTypeConverter() {
        super(AppEResultType.class);
    }
}
