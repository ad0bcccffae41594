/*
 * Join row between a property and a category: it exposes both ends as associations and its
 * textenable code as a NetspkEAamDefaultBool.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropCategoryBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
public class AamPropCategory extends AamPropCategoryBase
{
    /**
     * Key propid=id pairs this row's propid with the id of the AamProp.
     */
    @Assoc(fkHere = "propid=id")
    @Getter
    @Setter
    private AamProp aamProp;

    @Assoc(fkHere = "categoryid=id")
    @Getter @Setter
    private AamCategory aamCategory;

    public NetspkEAamDefaultBool getTextEnabledEnum()
    {
        EnumConverterBase<NetspkEAamDefaultBool> c = new EnumConverterBase<>(NetspkEAamDefaultBool.class);
        return c.convertToEntityAttribute(this.textenable);
    }

    public void setTextEnableEnum(NetspkEAamDefaultBool textEnable)
    {
        // getCode is called directly, so textEnable must not be null, unlike the DefaultBool
        // setters in AamProp.
        this.textenable = textEnable.getCode();
    }
}
