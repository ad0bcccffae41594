/*
 * Immutable second-level tab entry pairing a scheduling or settings tab constant with its enabled
 * flag; the Schema oneOf names those two enums for the interface-typed field.
 */
package com.dortedex.aam.admin.settings.license;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TabL2Json {
    @Schema(
        description = "Subitems can be any known subitem type",
        oneOf = {
            SchedulingPermissionTabs.class,
            SettingsPermissionTabs.class
        }
    )
    private final AamL2PermissionTabs type;
    private final boolean enabled;
}
