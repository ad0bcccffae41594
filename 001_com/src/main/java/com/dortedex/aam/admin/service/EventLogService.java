/*
 * Declares paged retrieval of event-log entries as one EventLogJson result.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.EventLogJson;

import org.springframework.data.domain.Pageable;

public interface EventLogService {

    EventLogJson getEventLogs(Pageable pageable);
}
