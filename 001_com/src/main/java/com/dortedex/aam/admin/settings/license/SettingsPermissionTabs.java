/*
 * Second-level system settings tabs; each constant's constructor argument fixes whether it needs a
 * license, exposed by Lombok's isLicenseNeeded getter. TabL1JsonDeserializer resolves these
 * constants by their exact names.
 */
package com.dortedex.aam.admin.settings.license;

import lombok.Getter;

@Getter
@SuppressWarnings({"findbugs:NM_FIELD_NAMING_CONVENTION"})
public enum SettingsPermissionTabs implements AamL2PermissionTabs {
    API_ACCESS(false),
    AUDIO_AND_STREAMING(true),
    CONTACT_PERSONS(true),
    LICENSE(false),
    LOGS_AND_REPORTS(true),
    NETWORK(false),
    PROXY(false),
    SCHEDULING_AND_CONTENT(true),
    SECURITY(false),
    UPDATE(false),
    IP_FILTERING(true),
    TEXT_DISPLAYS(true);

    private final boolean licenseNeeded;

    SettingsPermissionTabs(boolean licenseNeeded) {
        this.licenseNeeded = licenseNeeded;
    }
}
