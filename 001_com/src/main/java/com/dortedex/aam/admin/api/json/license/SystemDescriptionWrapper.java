/*
 * Wraps a system description with a version number and a public key string; when version is absent
 * the no-argument constructor leaves it at 0.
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
public class SystemDescriptionWrapper {
  int version;
  SystemDescriptionJson description;
  String publicKey;
}
