/*
 * Second-level scheduling tabs, each with a fixed license flag; Lombok's generated isLicenseNeeded
 * getter implements the interface method.
 */
package com.dortedex.aam.admin.settings.license;

import lombok.Getter;

@Getter
@SuppressWarnings({"findbugs:NM_FIELD_NAMING_CONVENTION"})
public enum SchedulingPermissionTabs implements AamL2PermissionTabs {
    SHEDULE(true),
    DISABLE(false);

    private final boolean licenseNeeded;

    SchedulingPermissionTabs(boolean licenseNeeded) {
        this.licenseNeeded = licenseNeeded;
    }
}
