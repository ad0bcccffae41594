/*
 * Update-history row that converts its objecttype, event and ownertype codes to and from enums.
 * Each setter stores the getCode value of its argument. Each getter builds a fresh converter for
 * the matching enum.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUpdateHistoryBase;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.enums.converter.DbitfEUpdateEventConverter;
import cz.nn.common.enums.converter.DbitfEUpdateTypeConverter;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSessionOwnerTypeConverter;

/**
 * DB entita tabulky "AAM_UPDATE_HISTORY"
 *
 */
public class AamUpdateHistory extends AamUpdateHistoryBase
{
    public void setObjectTypeEnum(DbitfEUpdateType objectTypeEnum)
    {
        // Every setter in this class calls getCode without a null check, so none of them accepts
        // null.
        this.objecttype = objectTypeEnum.getCode();
    }

    public DbitfEUpdateType getObjectTypeEnum()
    {
        return new DbitfEUpdateTypeConverter().convertToEntityAttribute(this.objecttype);
    }

    public void setEventEnum(DbitfEUpdateEvent eventEnum)
    {
        this.event = eventEnum.getCode();
    }

    public DbitfEUpdateEvent getEventEnum()
    {
        return new DbitfEUpdateEventConverter().convertToEntityAttribute(this.event);
    }
    
    /**
     * Uses the same enum as AamSession's getOwnerTypeEnum, and getOwnerTypeEnum below uses the
     * same converter.
     */
    public void setOwnerTypeEnum(NetspkEAamSessionOwnerType ownerType) 
    {
        this.ownertype =ownerType.getCode();
    }

    public NetspkEAamSessionOwnerType getOwnerTypeEnum()
    {
        return new NetspkEAamSessionOwnerTypeConverter().convertToEntityAttribute(this.ownertype);
    }
}
