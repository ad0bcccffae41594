/*
 * Declares storing of one user login history record.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUserLoginHistory;

public interface AamUserLoginHistoryDao {

    void save(AamUserLoginHistory model);
}
