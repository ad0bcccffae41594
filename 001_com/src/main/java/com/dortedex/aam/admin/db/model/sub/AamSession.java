/*
 * Session row for a device source that links the source and the property and exposes owner type
 * and status as enums. It implements AamSessionCommon, so callers can handle sessions through
 * getStatusEnum, getSourceid and getAamDevSource without knowing the concrete type.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamSessionBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSessionOwnerTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSourceStatusConverter;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>DB entita tabulky "AAM_SESSION"</p>
 *
 */
public class AamSession extends AamSessionBase implements AamSessionCommon
{
    /**
     * Matched through this row's sourceid.
     */
    @Assoc(fkHere = "sourceid")
    @Getter
    @Setter
    private AamDevSource aamDevSource;
    @Assoc(fkHere = "propid")
    @Getter @Setter
    private AamProp aamProp;

    public NetspkEAamSessionOwnerType getOwnerTypeEnum()
    {
        return new NetspkEAamSessionOwnerTypeConverter().convertToEntityAttribute(
                ownertype);
    }

    /**
     * Narrows the interface's Object return type to NetspkEAamSourceStatus.
     */
    @Override
    public NetspkEAamSourceStatus getStatusEnum()
    {
        return new NetspkEAamSourceStatusConverter().convertToEntityAttribute(status);
    }
}
