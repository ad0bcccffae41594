/*
 * Contract for reading the active instance row, which comes back empty when there is none.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;

import java.util.Optional;

/**
 * The active instance row.
 */
public interface DbItfActiveInstancesDao {
    Optional<DbItfActiveInstances> getActiveInstance();
}
