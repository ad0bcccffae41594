/*
 * Carries one scheduled agenda entry as JSON: its scheduler, event and session ids, source
 * category, status, error details, time window, destinations, sources, owner type, counter and SIP
 * caller name. It has only the implicit no-argument constructor, so it is filled through setters
 * or by Jackson.
 */
package com.dortedex.aam.admin.api.json.agenda;

import com.dortedex.aam.admin.api.json.ErrorJson;
import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.enums.AgendaItemStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
public class AgendaItemJson {
  Integer schedulerId;
  Integer eventId;
  Integer sessionId;
  NetspkEAamSourceCategory category;
  AgendaItemStatus status;
  ErrorJson errorData;
  /**
   * Read and written as text in the pattern below, which stops at minutes, so seconds are not part
   * of the JSON value.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm")
  LocalDateTime startTime;
  /**
   * Uses the same minute-precision format as startTime, so both ends of the time window are
   * exchanged alike.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm")
  LocalDateTime endTime;
  List<AgendaDestinationJson> destinations;
  List<EventSourceJson> sources;
  NetspkEAamSessionOwnerType ownerType;
  Integer nextCounter;
  String sipCallerName;

}
