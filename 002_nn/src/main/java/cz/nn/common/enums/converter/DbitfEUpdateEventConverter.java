/*
 * autoApply applies this converter to every DbitfEUpdateEvent attribute: DELETE is stored as 4,
 * and 4 reads back as DELETE.
 */
package cz.nn.common.enums.converter;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.persistence.enums.EnumConverterBase;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbitfEUpdateEventConverter extends EnumConverterBase<DbitfEUpdateEvent> {

    /**
     * The JPA provider needs this public no-argument constructor to create the converter.
     */
    public DbitfEUpdateEventConverter() {
        super(DbitfEUpdateEvent.class);
    }
}
