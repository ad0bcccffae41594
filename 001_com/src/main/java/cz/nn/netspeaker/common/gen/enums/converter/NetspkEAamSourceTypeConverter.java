/*
 * JPA converter for NetspkEAamSourceType attributes; because autoApply is set, it applies to every
 * entity field of that enum type.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class NetspkEAamSourceTypeConverter extends EnumConverterBase<NetspkEAamSourceType> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public NetspkEAamSourceTypeConverter() {
        // The class token names the enum that the generic base converts.
        super(NetspkEAamSourceType.class);
    }
}
