/*
 * Declares persistence operations for upgrade history records: fetching one, saving one, and
 * finding the entry that precedes a given time.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.DbItfUpgradeHistory;

import java.time.LocalDateTime;
import java.util.Optional;

public interface DbItfUpgradeHistoryDao {

    DbItfUpgradeHistory getOne();

    void save(DbItfUpgradeHistory upgradeHistory);

    Optional<DbItfUpgradeHistory> findPreviousVersion(LocalDateTime time);
}
