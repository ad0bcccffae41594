/*
 * Text source row whose type code is converted to and from NetspkEAamTextSourceType.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTextSourceBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTextSourceType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamTextSourceTypeConverter;

public class AamTextSource extends AamTextSourceBase
{
    public NetspkEAamTextSourceType getTypeEnum()
    {
        return new NetspkEAamTextSourceTypeConverter().convertToEntityAttribute(this.type);
    }

    public void setTypeEnum(NetspkEAamTextSourceType type)
    {
        // type must be non-null; the enum's code replaces the stored type value.
        this.type = type.getCode();
    }
}
