/*
 * Extends the base prop source row with its prop, its device source and the controls that trigger
 * it, and exposes the enable and mute codes as NetspkEAamDefaultBool values.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_prop_source with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamPropSource extends AamPropSourceBase {

    @Assoc(fkHere = "propid")
    private AamProp aamProp;

    @Assoc(fkHere = "sourceid")
    private AamDevSource source;

    /**
     * Controls that trigger this prop source (type PROP_SOURCE_TRIGGER, targetid = this id).
     */
    @Assoc(fkThere = "targetid")
    private List<AamDevAccessoryControl> aamDevAccessoryControls;

    /**
     * Builds a new converter on each call and turns the stored enable code into its enum; the
     * matching setter writes the code back.
     */
    public NetspkEAamDefaultBool getEnableEnum() {
        return new EnumConverterBase<>(NetspkEAamDefaultBool.class).convertToEntityAttribute(enable);
    }

    /**
     * A null argument stores null, and any other value stores its code, so a value set here reads
     * back the same through getEnableEnum.
     */
    public void setEnableEnum(NetspkEAamDefaultBool enableEnum) {
        enable = enableEnum == null ? null : enableEnum.getCode();
    }

    public NetspkEAamDefaultBool getMuteEnum() {
        return new EnumConverterBase<>(NetspkEAamDefaultBool.class).convertToEntityAttribute(mute);
    }

    public void setMuteEnum(NetspkEAamDefaultBool muteEnum) {
        mute = muteEnum == null ? null : muteEnum.getCode();
    }
}
