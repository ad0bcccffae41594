/*
 * Saves LicSystemDescription rows and reads single rows through one shared nnmapper Relation.
 * getLatest chooses the row with the greatest updateddate. findByDescriptionId binds the id as a
 * named parameter. Both finders return an empty Optional when nothing matches.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSystemDescription;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class LicSystemDescriptionDaoImpl implements LicSystemDescriptionDao {

  private final DSConf dsConf;
  Relation<LicSystemDescription> relation = new Relation<>(LicSystemDescription.class);

  @Override
  public void save(LicSystemDescription licSystemDescription) {
    relation.save(dsConf, licSystemDescription);
  }

  @Override
  public Optional<LicSystemDescription> getLatest() {
    // On an empty table, max(updateddate) is NULL, the equality never holds, and the result is an
    // empty Optional.
    return relation.selectOneOpt(dsConf, " where updateddate=(select max(updateddate) from lic_system_description)", Map.of());
  }

  @Override
  public Optional<LicSystemDescription> findByDescriptionId(String descriptionId) {
    // The map key must match :descriptionid in the clause. Map.of throws a NullPointerException
    // for a null descriptionId.
    return relation.selectOneOpt(dsConf, " where descriptionid = :descriptionid", Map.of("descriptionid", descriptionId));
  }
}
