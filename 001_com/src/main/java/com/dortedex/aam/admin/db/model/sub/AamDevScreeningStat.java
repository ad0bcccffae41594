/*
 * Screening statistics row, extended with a link to its device through devid, the counterpart of
 * AamDev's aamDevScreeningStat.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevScreeningStatBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevScreeningStat extends AamDevScreeningStatBase {

  @Assoc(fkHere = "devid=id")
  private AamDev aamDev;
}
