/*
 * Display settings row for a device, extended with its display profile, which is linked through
 * profileid to the profile's id.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevDisplayBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamDevDisplay extends AamDevDisplayBase {

  @Assoc(fkHere = "profileid=id")
  private AamDisplayProfile aamDisplayProfile;
}
