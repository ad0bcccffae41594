/*
 * Declares a lookup of the current LicAxisLicenceStates record, which may be absent, and an evict
 * operation.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;

import java.util.Optional;

public interface LicAxisLicenceStatesDao {

  Optional<LicAxisLicenceStates> getCurrent();

  void evict();
}
