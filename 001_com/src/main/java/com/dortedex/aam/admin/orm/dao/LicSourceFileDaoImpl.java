/*
 * Saves and deletes LicSourceFile rows through a shared nnmapper Relation, and finds at most one
 * row by its source id. The finder uses its own aliased Relation, because its where clause names
 * the alias lsf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSourceFile;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class LicSourceFileDaoImpl implements LicSourceFileDao {
  private final DSConf dsConf;
  /**
   * Has no alias and serves save and deleteById, which do not use SQL fragments.
   */
  Relation<LicSourceFile> relation = new Relation<>(LicSourceFile.class);

  public LicSourceFileDaoImpl(DSConf dsConf) {
    this.dsConf = dsConf;
  }

  @Override
  public void save(LicSourceFile licSourceFile) {
    relation.save(dsConf, licSourceFile);
  }

  @Override
  public Optional<LicSourceFile> findBySourceId(Integer sourceId) {
    // Built on every call because the where clause below refers to lsf, which the shared relation
    // does not define.
    Relation<LicSourceFile> relation = new Relation<>(LicSourceFile.class)
        .withAlias("lsf");
    // Map.of rejects null values, so a null sourceId throws a NullPointerException before any
    // query runs.
    return relation.selectOneOpt(dsConf, "where lsf.sourceid=:sourceId", Map.of("sourceId", sourceId));
  }

  @Override
  public void deleteById(Integer id) {
    relation.deleteOneById(dsConf, id);
  }

}
