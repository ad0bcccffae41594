/*
 * JPA converter for NetspkEAamSourceCategory attributes; because autoApply is set, it applies to
 * every entity field of that enum type.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class NetspkEAamSourceCategoryConverter extends EnumConverterBase<NetspkEAamSourceCategory> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public NetspkEAamSourceCategoryConverter() {
        // The class token names the enum that the generic base converts.
        super(NetspkEAamSourceCategory.class);
    }
}
