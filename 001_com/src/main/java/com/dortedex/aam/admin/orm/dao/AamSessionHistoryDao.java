/*
 * Declares lookups of session history records by id, all at once, or by begin-time range, plus
 * saving.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.base.AamSessionHistory;

import java.time.LocalDateTime;
import java.util.List;

public interface AamSessionHistoryDao {

    List<AamSessionHistory> getAll();

    AamSessionHistory get(Integer id);

    List<AamSessionHistory> list(LocalDateTime from, LocalDateTime to);

    void save(AamSessionHistory aamSessionHistory);

}
