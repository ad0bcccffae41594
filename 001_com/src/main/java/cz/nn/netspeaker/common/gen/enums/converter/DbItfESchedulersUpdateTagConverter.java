/*
 * JPA converter auto-applied to every DbItfESchedulersUpdateTag entity attribute; it adds no
 * methods and inherits conversion from EnumConverterBase.
 */
package cz.nn.netspeaker.common.gen.enums.converter;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.DbItfESchedulersUpdateTag;

import jakarta.persistence.Converter;

@Converter(autoApply = true)
public class DbItfESchedulersUpdateTagConverter extends EnumConverterBase<DbItfESchedulersUpdateTag> {

    public DbItfESchedulersUpdateTagConverter() {
        super(DbItfESchedulersUpdateTag.class);
    }
}
