/*
 * Adds enum views over the type, subtype and state codes of an installed licence source, all
 * inherited from LicSourcesInstalledBase. Reads decode the stored integer through
 * EnumConverterBase, and writes store the enum's code. @ToString(callSuper = true) makes the
 * printed form include the base fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.LicSourcesInstalledBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.LicESourceSubtype;
import cz.nn.netspeaker.common.gen.enums.LicESourceType;
import cz.nn.netspeaker.common.gen.enums.LicEState;

import lombok.ToString;

@ToString(callSuper = true)
public class LicSourcesInstalled extends LicSourcesInstalledBase {

    public LicESourceType getTypeEnum() {
        EnumConverterBase<LicESourceType> enumConverterBase = new EnumConverterBase<>(LicESourceType.class);
        return (LicESourceType) enumConverterBase.convertToEntityAttribute(this.type);
    }

    /**
     * A null enum clears type to null instead of failing, so this setter can also reset the field.
     */
    public void setTypeEnum(LicESourceType typeEnum) {
        if (typeEnum == null) {
            this.type = null;
        } else {
            this.type = typeEnum.getCode();
        }
    }

    /**
     * Decodes subtype. The matching setter below is spelled setSubTypeEnum, with a capital T.
     */
    public LicESourceSubtype getSubtypeEnum() {
        EnumConverterBase<LicESourceSubtype> enumConverterBase = new EnumConverterBase<>(LicESourceSubtype.class);
        return (LicESourceSubtype) enumConverterBase.convertToEntityAttribute(this.subtype);
    }

    public void setSubTypeEnum(LicESourceSubtype subTypeEnum) {
        if (subTypeEnum == null) {
            this.subtype = null;
        } else {
            this.subtype = subTypeEnum.getCode();
        }
    }

    public LicEState getStateEnum() {
        EnumConverterBase<LicEState> enumConverterBase = new EnumConverterBase<>(LicEState.class);
        return (LicEState) enumConverterBase.convertToEntityAttribute(this.state);
    }

    /**
     * As with type and subtype, null clears state, and any other value stores its code.
     */
    public void setStateEnum(LicEState stateEnum) {
        if (stateEnum == null) {
            this.state = null;
        } else {
            this.state = stateEnum.getCode();
        }
    }
}
