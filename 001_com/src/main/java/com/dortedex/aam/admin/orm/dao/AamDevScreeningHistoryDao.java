/*
 * Declares the lookup of the most recent device screening history record.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevScreeningHistory;

import java.util.Optional;

public interface AamDevScreeningHistoryDao {
    Optional<AamDevScreeningHistory> getLatest();
}
