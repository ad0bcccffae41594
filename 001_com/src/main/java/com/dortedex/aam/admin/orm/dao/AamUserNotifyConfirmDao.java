/*
 * Declares storing of one notification confirmation record.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserNotifyConfirm;

public interface AamUserNotifyConfirmDao {
    void save(AamUserNotifyConfirm data);
}
