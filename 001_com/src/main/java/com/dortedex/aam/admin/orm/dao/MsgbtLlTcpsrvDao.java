/*
 * Loads a channel's TCP server settings by the id it shares with the channel, and saves them.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;

/**
 * TCP server settings of the message bus channels; a row shares its id with its channel.
 */
public interface MsgbtLlTcpsrvDao {
    /**
     * Throws NoRecordException when no row has this id.
     */
    MsgbtLlTcpsrv getById(Integer id);

    void save(MsgbtLlTcpsrv msgbtLlTcpsrv);
}
