/*
 * JPA converter for NetspkEAamTextSourceType attributes; because autoApply is set, it applies to
 * every entity field of that enum type.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTextSourceType;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class NetspkEAamTextSourceTypeConverter extends EnumConverterBase<NetspkEAamTextSourceType> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public NetspkEAamTextSourceTypeConverter() {
        // The class token names the enum that the generic base converts.
        super(NetspkEAamTextSourceType.class);
    }
}
