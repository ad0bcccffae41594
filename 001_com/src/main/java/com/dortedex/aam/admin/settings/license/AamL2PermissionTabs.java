/*
 * Common contract for second-level permission tab enums, telling whether a tab requires a license.
 */
package com.dortedex.aam.admin.settings.license;

@SuppressWarnings({"findbugs:NM_FIELD_NAMING_CONVENTION"})
public interface AamL2PermissionTabs {
    boolean isLicenseNeeded();
}
