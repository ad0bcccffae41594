package com.dortedex.aam.admin.orm.dao.telephony;

/**
 * Runtime state the engine keeps for each SIP account (trunk); the row's id is the account's id.
 */
public interface SipStackNetitfAccountStateDao {
    /**
     * The registration status text (e.g. "200 OK"), or null when the engine reported none.
     */
    String getAccountRegStateByAccountId(Integer accountId);

    /**
     * The status code of the last keepalive OPTIONS answer (e.g. "200"), or null when there is
     * none.
     */
    String getAccountKeepaliveStatusByAccountId(Integer accountId);
}
