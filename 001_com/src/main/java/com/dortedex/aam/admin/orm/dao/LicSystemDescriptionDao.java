/*
 * Declares saving a LicSystemDescription and finding one, either the latest by update date or by
 * description id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicSystemDescription;

import java.util.Optional;

public interface LicSystemDescriptionDao {

  void save(LicSystemDescription licSystemDescription);

  Optional<LicSystemDescription> getLatest();
  Optional<LicSystemDescription> findByDescriptionId(String descriptionId);

}
