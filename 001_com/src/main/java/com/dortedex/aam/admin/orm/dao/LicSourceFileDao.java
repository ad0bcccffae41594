/*
 * Declares saving a LicSourceFile, finding one by its source id, and deleting one by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSourceFile;

import java.util.Optional;

public interface LicSourceFileDao {

  void save(LicSourceFile licSourceFile);

  Optional<LicSourceFile> findBySourceId(Integer sourceId);

  void deleteById(Integer id);

}
