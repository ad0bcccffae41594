package com.dortedex.aam.admin.db.model.base;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamSessionCommon;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSourceStatusConverter;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;

/**
 * Session history row that adds its associated device source and an enum view of the raw status;
 * all columns come from AamSessionHistoryBase.
 */
public class AamSessionHistory extends AamSessionHistoryBase implements AamSessionCommon {

    @Assoc(fkHere = "sourceid")
    @Getter
    @Setter
    private AamDevSource aamDevSource;

    @Override
    public NetspkEAamSourceStatus getStatusEnum() {
        // Creates a fresh converter on each call to turn the inherited Integer status into the
        // enum.
        return new NetspkEAamSourceStatusConverter().convertToEntityAttribute(status);
    }
}
