/*
 * JPA converter for NetspkEAamUserEvent attributes; because autoApply is set, it applies to every
 * entity field of that enum type.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class NetspkEAamUserEventConverter extends EnumConverterBase<NetspkEAamUserEvent> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public NetspkEAamUserEventConverter() {
        // The class token names the enum that the generic base converts.
        super(NetspkEAamUserEvent.class);
    }
}
