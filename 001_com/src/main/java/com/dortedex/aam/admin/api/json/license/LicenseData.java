/*
 * Jackson target for part of a licence file. ignoreUnknown lets it read a larger object without
 * failing, and FieldDefaults makes the bare fields private, so Lombok's accessors are the only way
 * to reach them.
 */
package com.dortedex.aam.admin.api.json.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * System summary of a licence file: which system description, instance and organization the
 * licence was issued for. Other entries of the summary are not read.
 */
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseData {
  String descriptionId;
  String instanceId;
  String organizationId;
}
