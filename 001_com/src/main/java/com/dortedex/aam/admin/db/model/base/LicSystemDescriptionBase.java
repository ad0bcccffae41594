/*
 * Lombok bean for a stored system description with an IDENTITY id; its fields are private, so
 * subclasses reach them only through the generated accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LicSystemDescriptionBase {
  @Id(type = IdType.IDENTITY)
  private Integer id;
  private String descriptionid;
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  private LocalDateTime updateddate;
  private Integer devicecount;
  /**
   * Jackson writes a byte array as a Base64 string and reads it back from one.
   */
  private byte[] jsondata;
}
