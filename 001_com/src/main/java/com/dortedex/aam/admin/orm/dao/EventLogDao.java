/*
 * Declares paged reading of event log entries through Spring Data `Pageable`.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.EventLog;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface EventLogDao {
    Page<EventLog> list(Pageable pageable);
}
