/*
 * Stores, loads, lists and deletes LicSourcesInstalled rows through one shared nnmapper Relation,
 * with dsConf injected into a field. getAlfs is the only method with its own SQL. Its filter is a
 * fixed where clause with literal type and subtype values and no parameters, so changing the
 * selection means editing that string.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicSourcesInstalledDaoImpl implements LicSourcesInstalledDao {

  @Autowired
  private DSConf dsConf;

  Relation<LicSourcesInstalled> relation = new Relation<>(LicSourcesInstalled.class)
      .withNonInsertableNulls();

  @Override
  public void save(LicSourcesInstalled licSourcesInstalled) {
    relation.save(dsConf, licSourcesInstalled);
  }

  @Override
  public List<LicSourcesInstalled> getAll() {
    return relation.loadManyAll(dsConf);
  }

  @Override
  public LicSourcesInstalled load(int id) {
    return relation.loadOneById(dsConf, id);
  }

  @Override
  public List<LicSourcesInstalled> getAlfs() {
    // The literal values 2 and 3 are written into the SQL, so no parameter map is passed.
    return relation.selectMany(dsConf, " where type = 2 and subtype = 3 ");
  }

  @Override
  public void delete(Integer id) {
    relation.deleteOneById(dsConf, id);
  }
}
