/*
 * Declares loading, saving and deleting remote server records by primary id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SipStackRemoteServers;

/**
 * Remote proxy and registrar servers of SIP accounts.
 */
public interface SipStackRemoteServersDao {
    /**
     * Throws NoRecordException when no server has this id.
     */
    SipStackRemoteServers load(Integer id);

    /**
     * Saves the server; a new one gets its generated id set.
     */
    void save(SipStackRemoteServers sipStackRemoteServers);

    /**
     * Removes the server with this primary id.
     */
    void delete(Integer id);
}
