/*
 * Entity subclass whose constructor fills the user and notification keys of a confirmation record.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamUserNotifyConfirmBase;

public class AamUserNotifyConfirm extends AamUserNotifyConfirmBase {

    public AamUserNotifyConfirm(Integer userId, Long notifyId) {
        this.userid = userId;
        this.notifyid = notifyId;
    }
}
