/*
 * Persistence operations for message bus channels: load one or all of them, and save one either
 * checked or unchecked.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtChan;

import java.util.List;

/**
 * Message bus channels of the speakers.
 */
public interface MsgbtChanDao {
    MsgbtChan getMsgbtChan();

    List<MsgbtChan> getMsgbtChans();

    void saveMsgbtChan(MsgbtChan msgbtChan);

    void saveMsgbtChanUnchecked(MsgbtChan msgbtChan);
}
