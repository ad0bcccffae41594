/*
 * Describes one unit type of a system with a count and its own properties; amount is a primitive,
 * so it defaults to 0 when not set.
 */
package com.dortedex.aam.admin.api.json.license;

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
public class SystemUnitJson {
  String type;
  int amount;
  List<SystemPropertyJson> properties;
}
