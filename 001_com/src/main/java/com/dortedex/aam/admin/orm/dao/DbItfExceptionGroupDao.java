/*
 * Declares storage for scheduler exception groups keyed by Long ids: save, delete, optional lookup
 * by id, lookup by scheduler and zone, and a query over a list of ids.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfExceptionGroup;

import java.util.List;
import java.util.Optional;

public interface DbItfExceptionGroupDao {
    void save(DbItfExceptionGroup dbItfExceptionGroup);

    List<DbItfExceptionGroup> getBySchedulerAndZone(Integer schedulerId, Long zoneId);

    void delete(Long id);

    Optional<DbItfExceptionGroup> getByIdOpt(Long id);

    List<DbItfExceptionGroup> findEmptyByIdList(List<Long> exceptionGroupIds);
}
