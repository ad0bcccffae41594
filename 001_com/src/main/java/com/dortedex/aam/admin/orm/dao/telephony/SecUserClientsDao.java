/*
 * Declares loading, saving and deleting client credentials by their primary id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SecUserClients;

/**
 * Credentials (login and secret) a SIP account uses towards remote servers.
 */
public interface SecUserClientsDao {
    /**
     * Throws NoRecordException when no credentials have this id.
     */
    SecUserClients getSecUserClients(Integer id);

    /**
     * Saves the credentials; new ones get their generated id set.
     */
    void save(SecUserClients secUserClients);

    /**
     * Removes the credentials with this primary id.
     */
    void delete(Integer id);
}
