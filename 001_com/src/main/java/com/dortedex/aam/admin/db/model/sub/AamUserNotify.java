/*
 * Adds an enum view of the stored notification type code, decoded through its generated converter
 * on every call.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUserNotifyBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserNotifyType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamUserNotifyTypeConverter;

public class AamUserNotify extends AamUserNotifyBase {

    public NetspkEAamUserNotifyType getTypeEnum() {
        // Nothing is cached, because each call builds a fresh converter.
        return new NetspkEAamUserNotifyTypeConverter().convertToEntityAttribute(this.type);
    }
}
