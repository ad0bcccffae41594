/*
 * autoApply applies this converter to every DbitfEUpdateType attribute, storing each constant as
 * its getCode() value through EnumConverterBase.
 */
package cz.nn.common.enums.converter;

import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.persistence.enums.EnumConverterBase;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfEUpdateTypeConverter extends EnumConverterBase<DbitfEUpdateType> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public DbitfEUpdateTypeConverter() {
        super(DbitfEUpdateType.class);
    }
}
