/*
 * Login-history row that lets callers set its event column from a NetspkEAamUserEvent; no matching
 * enum getter is declared here.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUserLoginHistoryBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;

/**
 * DB entita tabulky "AAM_USER_LOGIN_HISTORY"
 *
 */
public class AamUserLoginHistory extends AamUserLoginHistoryBase
{
    public void setEventEnum(NetspkEAamUserEvent event)
    {
        // event must not be null, because getCode is called on it directly.
        this.event = event.getCode();
    }
}
