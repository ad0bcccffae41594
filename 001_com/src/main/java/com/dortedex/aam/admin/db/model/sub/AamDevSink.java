/*
 * Device sink row extended with related records: its property, stats and zone links matched by
 * objectid or sinkid, the owning device via devid, and maintenance entries matched through their
 * int1 column.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevSinkBase;

import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamDevSink extends AamDevSinkBase {

  @Assoc(fkThere = "objectid")
  private AamProp aamProp;

  @Assoc(fkThere = "sinkid")
  private AamDevSinkStat aamDevSinkStat;

  @Assoc(fkThere = "sinkid")
  private List<AamZoneSink> aamZoneSinks;

  @Assoc(fkHere = "devid=id")
  private AamDev aamDev;

  @Assoc(fkThere = "int1")
  private List<AamMaintenance> aamMaintenance;
}
