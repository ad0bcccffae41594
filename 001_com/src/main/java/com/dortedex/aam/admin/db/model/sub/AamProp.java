/*
 * Extends the property row with associations that the nnmapper annotations load, and with enum
 * views of its code columns. Each enum getter builds a converter on every call and turns the
 * stored code into a constant. Each enum setter stores the constant's getCode value. The
 * objecttype column has two getter/setter pairs that read and write the same field: one goes
 * through EnumConverterBase and an explicit null check, the other through EnumAUtil.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPropBase;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
public class AamProp extends AamPropBase
{
    /**
     * One related source object, keyed by propid on the source side (fkThere), unlike the list of
     * categories below.
     */
    @Assoc(fkThere = "propid")
    @Getter @Setter
    private AamPropSource aamPropSource;
    
    /**
     * All category links of this property, matched the same way on their propid.
     */
    @Assoc(fkThere = "propid")
    @Getter @Setter
    private List<AamPropCategory> aamPropCategories;

    @Assoc(fkThere = "propid")
    @Getter @Setter
    private AamPropStat aamPropStat;

    /**
     * Null clears the column instead of throwing. This writes the same objecttype field as
     * setNetspkEAamPropType.
     */
    public void setObjecttypeEnum(NetspkEAamPropType type)
    {
        if (type == null)
            this.objecttype = null;
        else
            this.objecttype = type.getCode();
    }

    /**
     * Reads objecttype through EnumConverterBase, while getObjectTypeEnum reads the same field
     * through EnumAUtil.
     */
    public NetspkEAamPropType getNetspkEAamPropType()
    {
        EnumConverterBase<NetspkEAamPropType> propCategoryTypeConverter = new EnumConverterBase<>(NetspkEAamPropType.class);
        return propCategoryTypeConverter.convertToEntityAttribute(objecttype);
    }

    public NetspkEAamDefaultBool getMuteEnum()
    {
        EnumConverterBase<NetspkEAamDefaultBool> c = new EnumConverterBase<>(NetspkEAamDefaultBool.class);
        return c.convertToEntityAttribute(mute);
    }

    /**
     * Like the enable and mcast setters, this accepts null and stores null rather than calling
     * getCode on it.
     */
    public void setMuteEnum(NetspkEAamDefaultBool muteEnum)
    {
        if (muteEnum == null)
            this.mute = null;
        else
            this.mute = muteEnum.getCode();
    }

    public NetspkEAamDefaultBool getEnableEnum()
    {
        EnumConverterBase<NetspkEAamDefaultBool> c = new EnumConverterBase<>(NetspkEAamDefaultBool.class);
        return c.convertToEntityAttribute(enable);
    }

    public void setEnableEnum(NetspkEAamDefaultBool enableEnum)
    {
        if (enableEnum == null)
            this.enable = null;
        else
            this.enable = enableEnum.getCode();
    }

    public NetspkEAamDefaultBool getMcastEnum()
    {
        EnumConverterBase<NetspkEAamDefaultBool> c = new EnumConverterBase<>(NetspkEAamDefaultBool.class);
        return c.convertToEntityAttribute(mcast);
    }

    public void setMcastEnum(NetspkEAamDefaultBool mcastEnum)
    {
        if (mcastEnum == null)
            this.mcast = null;
        else
            this.mcast = mcastEnum.getCode();
    }
    
    /**
     * Unlike the fkThere links above, this one is keyed by this row's own objectid column
     * (fkHere).
     */
    @Assoc(fkHere = "objectid")
    @Getter @Setter
    private AamZone aamZone;

    public NetspkEAamPropType getObjectTypeEnum()
    {
        return EnumAUtil.getEnum(NetspkEAamPropType.class, this.objecttype);
    }

    public void setNetspkEAamPropType(NetspkEAamPropType netspkEAamPropType)
    {
        this.objecttype = EnumAUtil.getCode(netspkEAamPropType);
    }
    
    /**
     * Stores the code through EnumAUtil.getCode rather than the explicit null branch that
     * setMuteEnum and its neighbours use.
     */
    public void setCryptEnum(NetspkEAamDefaultBool cryptEnum)
    {
        this.crypt = EnumAUtil.getCode(cryptEnum);
    }

}
