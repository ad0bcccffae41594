/*
 * Holds what a message bus channel is used for, keyed by the channel's own PASSED id, with an enum
 * setter for the type code.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.netspeaker.common.gen.enums.NspkSrvEMsgbChanType;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of msgbt_nspk_app: what a message bus channel (same id) is used for; cfg_type is an
 * NspkSrvEMsgbChanType code.
 */
@Getter
@Setter
@ToString
public class MsgbtNspkApp {

    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer cfg_type;

    /**
     * Stores the type's code, so a null argument throws NullPointerException; callers must always
     * pass a value.
     */
    public void setCfgTypeEnum(NspkSrvEMsgbChanType type) {
        cfg_type = type.getCode();
    }
}
