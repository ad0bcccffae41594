/*
 * Declares loading of the notifications still pending for a user.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserNotify;

import java.util.List;

public interface AamUserNotifyDao {
    List<AamUserNotify> loadForUser(Integer userId);
}
