/*
 * Auto-applied JPA converter for DbitfEExceptionType attributes; the enum class passed to super is
 * its only configuration.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbitfEExceptionType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfEExceptionTypeConverter extends EnumConverterBase<DbitfEExceptionType> {

    public DbitfEExceptionTypeConverter() {
        super(DbitfEExceptionType.class);
    }
}
