/*
 * Pairs a signature string with the license file payload; the two constructors allow building it
 * empty or fully at once.
 */
package com.dortedex.aam.admin.api.json.license;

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
public class LicenseFile {
  String signature;
  LicenseFileData fileData;
}
