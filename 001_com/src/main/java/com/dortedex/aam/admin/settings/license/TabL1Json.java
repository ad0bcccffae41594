/*
 * Immutable first-level permission tab holding its type, enabled flag and second-level tabs; JSON
 * input is read only through TabL1JsonDeserializer.
 */
package com.dortedex.aam.admin.settings.license;

import com.dortedex.aam.admin.enums.AamPermissionTabs;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@JsonDeserialize(using = TabL1JsonDeserializer.class)
@Getter
@AllArgsConstructor
public class TabL1Json {
   private final AamPermissionTabs type;
   private final boolean enabled;
   private final List<TabL2Json> l2Tabs;
}
