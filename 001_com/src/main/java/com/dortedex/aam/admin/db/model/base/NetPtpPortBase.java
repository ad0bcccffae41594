/*
 * Lombok bean keyed by an IDENTITY id whose boxed Boolean and Integer fields stay null until set,
 * so callers must not unbox them blindly.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NetPtpPortBase {
  @Id(type = IdType.IDENTITY)
  protected Integer id;
  protected Boolean enable;
  protected Boolean ieee1588;
  protected Integer domain;
  protected Integer eventport;
  protected Integer generalport;
  protected String mcastgroup;
}
