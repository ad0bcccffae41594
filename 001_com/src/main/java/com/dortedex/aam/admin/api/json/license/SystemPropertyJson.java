/*
 * Holds one key and value pair, used for the property lists of a system and of its units.
 */
package com.dortedex.aam.admin.api.json.license;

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
public class SystemPropertyJson {
  String key;
  String value;
}
