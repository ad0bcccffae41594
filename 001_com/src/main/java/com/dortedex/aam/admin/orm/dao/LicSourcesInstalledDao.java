/*
 * Declares save, load, list and delete operations for LicSourcesInstalled records, including a
 * filtered list named getAlfs.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;

import java.util.List;

public interface LicSourcesInstalledDao {
  void save(LicSourcesInstalled licSourcesInstalled);

  List<LicSourcesInstalled> getAll();

  LicSourcesInstalled load(int id);

  List<LicSourcesInstalled> getAlfs();

  void delete(Integer id);
}
