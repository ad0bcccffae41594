/*
 * Declares lookups for AamCategory rows by type value, by id, or all at once.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;

import java.util.List;
import java.util.Optional;

public interface AamCategoryDao {
    AamCategory getByType(int value);
    List<AamCategory> getAll();
    AamCategory getById(Long id);
    Optional<AamCategory> findById(Long id);
}
