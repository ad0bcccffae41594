/*
 * Text profile row that links a light profile and a text source and exposes its textlayout code as
 * NetspkEAamDisplayTextLayout.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTextProfileBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayTextLayout;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDisplayTextLayoutConverter;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;

public class AamTextProfile extends AamTextProfileBase
{
    @Assoc(fkHere = "lightprofileid")
    @Getter
    @Setter
    private AamLightProfile aamLightProfile;

    /**
     * Keyed by this row's sourceid (fkHere), while AamSchedEvent reaches the same type through
     * textsourceid=id.
     */
    @Assoc(fkHere = "sourceid")
    @Getter
    @Setter
    private AamTextSource aamTextSource;

    public NetspkEAamDisplayTextLayout getTextLayoutEnum()
    {
        return new NetspkEAamDisplayTextLayoutConverter().convertToEntityAttribute(textlayout);
    }

    public void setTextLayoutEnum(NetspkEAamDisplayTextLayout textLayout)
    {
        // A null layout throws NullPointerException here, because getCode is called directly.
        this.textlayout = textLayout.getCode();
    }
}
