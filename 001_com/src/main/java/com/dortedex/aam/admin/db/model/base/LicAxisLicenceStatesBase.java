/*
 * Holds one row of per-node licence state as a plain bean whose accessors Lombok generates, with
 * @ToString printing every field. The trial, lic, resyncgrace, modifygrace and expirygrace groups
 * each repeat the same three fields: an Integer state and two LocalDateTime values for expiry and
 * warning. JSON names for these groups are snake_case, while the plain fields above them keep
 * their Java names.
 */
package com.dortedex.aam.admin.db.model.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicAxisLicenceStatesBase {
  @Id(type = IdType.PASSED)
  protected Integer id;
  @Id(type = IdType.PASSED)
  protected Integer nodeid;
  protected Boolean legacy;
  protected Integer legacyid;
  protected Boolean oem;
  protected Integer licid;
  protected Integer licvalidid;
  protected Integer trialid;
  protected Integer trialvalidid;
  @JsonProperty("trial_state")
  protected Integer trialState;
  /**
   * The explicit jsr310 serializer and deserializer let this LocalDateTime go to and from JSON
   * even when the ObjectMapper has no JavaTimeModule registered, which is why each date field
   * below repeats the pair.
   */
  @JsonProperty("trial_expiry")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime trialExpiry;
  @JsonProperty("trial_warning")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime trialWarning;
  @JsonProperty("lic_state")
  protected Integer licState;
  @JsonProperty("lic_expiry")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime licExpiry;
  @JsonProperty("lic_warning")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime licWarning;
  @JsonProperty("resyncgrace_state")
  protected Integer resyncgraceState;
  @JsonProperty("resyncgrace_expiry")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime resyncgraceExpiry;
  @JsonProperty("resyncgrace_warning")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime resyncgraceWarning;
  @JsonProperty("modifygrace_state")
  protected Integer modifygraceState;
  @JsonProperty("modifygrace_expiry")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime modifygraceExpiry;
  @JsonProperty("modifygrace_warning")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime modifygraceWarning;
  @JsonProperty("expirygrace_state")
  protected Integer expirygraceState;
  @JsonProperty("expirygrace_expiry")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime expirygraceExpiry;
  @JsonProperty("expirygrace_warning")
  @JsonSerialize(using = LocalDateTimeSerializer.class)
  @JsonDeserialize(using = LocalDateTimeDeserializer.class)
  protected LocalDateTime expirygraceWarning;
}
