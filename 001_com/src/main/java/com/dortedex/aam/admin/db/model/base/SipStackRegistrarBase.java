/*
 * Lombok bean for one registrar entry keyed by an IDENTITY id, with @ToString printing every
 * field. It has no Jackson annotations, so JSON names keep the camelCase field names such as
 * uaName.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SipStackRegistrarBase {
  @Id(type = IdType.IDENTITY)
  protected Integer id;
  protected String uaName;
  protected Integer uaType;
  protected String uaMac;
  protected String uriHostname;
  protected String uriIpaddr;
  protected Integer uriPort;
  protected Integer uriScheme;
  protected Integer uriTransport;
  protected String uriUserinfo;
  protected Integer userid;
  protected LocalDateTime validto;
  protected Integer balancerid;
  protected Integer port;
}
