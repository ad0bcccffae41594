/*
 * Describes a system as JSON: its alias, identifiers, product, state, a list of key-value
 * properties, a list of units and the time it was last updated.
 */
package com.dortedex.aam.admin.api.json.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@NoArgsConstructor(force = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class SystemDescriptionJson {
  String alias;
  String descriptionId;
  String instanceId;
  String product;
  StateJson state;
  List<SystemPropertyJson> properties;
  List<SystemUnitJson> units;
  /**
   * Read and written as text with seconds precision, unlike the minute precision used for agenda
   * times; text must match this pattern to be read.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
  LocalDateTime updatedDate;
}
