/*
 * Lombok bean for one installed licence source with a single IDENTITY key; it has no Jackson
 * annotations, so its LocalDateTime fields depend on the mapper's own time support.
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
public class LicSourcesInstalledBase {
  @Id(type = IdType.IDENTITY)
  protected Integer id;
  protected String description;
  protected String licenceid;
  protected LocalDateTime nextcheck;
  protected Integer state;
  protected Integer type;
  protected Integer subtype;
  protected LocalDateTime validto;
}
