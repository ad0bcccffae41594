/*
 * Scheduled event row with links to its text profile and text source, and enum views of its mode
 * and textenable codes. The associations are protected, so subclasses can reach them directly.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamSchedEventBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSchedMode;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSchedModeConverter;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;

public class AamSchedEvent extends AamSchedEventBase
{
    /**
     * Joined by this row's textprofileid against the profile's id; the text source below is joined
     * the same way through textsourceid.
     */
    @Assoc(fkHere = "textprofileid=id")
    @Getter @Setter
    protected AamTextProfile aamTextProfile;

    @Assoc(fkHere = "textsourceid=id")
    @Getter @Setter
    protected AamTextSource aamTextSource;

    public NetspkEAamSchedMode getModeEnum()
    {
        // Uses the dedicated NetspkEAamSchedModeConverter, built fresh on each call; no mode
        // setter is declared in this class.
        return new NetspkEAamSchedModeConverter().convertToEntityAttribute(mode);
    }
    
    public NetspkEAamDefaultBool getTextEnabledEnum() 
    {
        EnumConverterBase<NetspkEAamDefaultBool> c = new EnumConverterBase<>(NetspkEAamDefaultBool.class);
        return c.convertToEntityAttribute(this.textenable);
    }

    public void setTextEnableEnum(NetspkEAamDefaultBool textEnable) 
    {
        // textEnable must be non-null, because getCode is called on it without a check.
        this.textenable = textEnable.getCode();
    }
}
