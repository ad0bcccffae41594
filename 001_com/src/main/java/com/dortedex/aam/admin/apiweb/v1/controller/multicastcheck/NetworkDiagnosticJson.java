/*
 * Jackson holder for diagnostic state. Its three times share one pattern, local and at second
 * precision, and use explicit JSR-310 serializers, so they need no global date setup.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.multicastcheck;

import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatusDeserializer;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * State of the multicast check: whether a scan runs, when it started and is planned to end or
 * when the last one ended, the multicast group used, the result, and the state of each device.
 */
@Getter
@Setter
public class NetworkDiagnosticJson {
  /**
   * Primitive, so it reads false when absent from the JSON.
   */
  private boolean running;
  private String multicastGroup;
  /**
   * Reading goes through AamResultStatusDeserializer; no serializer is set, so writing uses
   * Jackson's default for AamResultStatus.
   */
  @JsonDeserialize(using = AamResultStatusDeserializer.class)
  private AamResultStatus resultStatus;
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
  private LocalDateTime startTime;
  /**
   * Nullable like the other times; nothing here enforces an order among startTime, plannedEndTime
   * and endTime.
   */
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
  private LocalDateTime plannedEndTime;
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
  private LocalDateTime endTime;
  /**
   * DeviceDiagnosticJson is a same-package type, so it needs no import; a null list and an empty
   * list serialize differently.
   */
  private List<DeviceDiagnosticJson> deviceDiagnostics;
}
