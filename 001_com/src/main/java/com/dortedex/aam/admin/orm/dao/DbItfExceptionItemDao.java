/*
 * Declares storage for exception items: save, delete by Long id, lookup by group and calendar
 * date, and lookup by zone and template.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfExceptionItem;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

public interface DbItfExceptionItemDao {
    void save(DbItfExceptionItem dbItfExceptionExceptionItem);

    Optional<DbItfExceptionItem> getByExceptionGroupIdAndDate(Long id, LocalDate date);

    void delete(Long id);

    List<DbItfExceptionItem> getByZoneIdAndTemplateId(long zoneId, long templateId);
}
