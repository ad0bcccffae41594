/*
 * Lombok bean holding only an IDENTITY id, with no other fields.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MediaRtpProfileCodecOpusBase {
  @Id(type = IdType.IDENTITY)
  protected Integer id;

}
