/*
 * Contract for update-history records: save one entry, list the entries between two LocalDateTime
 * values, or fetch them all.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamUpdateHistory;

import java.time.LocalDateTime;
import java.util.List;

public interface AamUpdateHistoryDao {

    void save(AamUpdateHistory aamUpdateHistory);

    List<AamUpdateHistory> list(LocalDateTime timeFrom, LocalDateTime timeTo);

    List<AamUpdateHistory> getAll();
}
