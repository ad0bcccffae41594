/*
 * Holds the license payload, a system summary plus a verification string; JSON properties it does
 * not declare are skipped on reading rather than causing an error.
 */
package com.dortedex.aam.admin.api.json.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseFileData {
  LicenseData systemSummary;
  String verification;
}
