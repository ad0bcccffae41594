/*
 * Temporary-object row whose objecttype code is read and written as NetspkEAamTemporaryType.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTemporaryBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamTemporaryTypeConverter;

import lombok.ToString;

/**
 * toString also prints the base class fields.
 */
@ToString(callSuper = true)
public class AamTemporary extends AamTemporaryBase
{
    public NetspkEAamTemporaryType getObjectTypeEnum()
    {
        return new NetspkEAamTemporaryTypeConverter().convertToEntityAttribute(objecttype);
    }

    public void setObjectTypeEnum(NetspkEAamTemporaryType objectType)
    {
        // objectType must not be null, because getCode is called on it without a check.
        objecttype = objectType.getCode();
    }
}
