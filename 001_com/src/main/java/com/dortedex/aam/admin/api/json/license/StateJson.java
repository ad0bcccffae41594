/*
 * Two-field value read and written by Jackson. name is free text, and until is a local date-time
 * bound to an explicit pattern through the JSR-310 serializer and deserializer. Because the
 * handlers are named directly, it does not depend on how the ObjectMapper's date handling is
 * configured.
 */
package com.dortedex.aam.admin.api.json.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * Licence state named in a system description, e.g. "trial" with the date it lasts until.
 */
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class StateJson {
  /**
   * A plain string, not an enum, so an unknown state name still deserializes.
   */
  String name;
  /**
   * Second precision, no zone, like the description's updatedDate.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
  LocalDateTime until;
}
