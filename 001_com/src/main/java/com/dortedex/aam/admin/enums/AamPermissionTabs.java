/*
 * Pairs each named tab with the permissions it bundles and a flag saying whether a license is
 * needed. Every list starts with the tab's own _TAB permission, followed by read and write
 * permissions on other areas. Many permissions appear in several tabs; AAM_SOURCE_READ, for
 * example, is in six of them. Six tabs have the flag set to false and the other twelve have it
 * true. The constants hold no other logic, so callers read both values through the generated
 * getters.
 */
package com.dortedex.aam.admin.enums;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.Getter;

/**
 * Lombok generates getPermissions() and, because the flag is a primitive boolean,
 * isLicenseNeeded(). Renaming either field renames the accessor that callers use.
 */
@Getter
public enum AamPermissionTabs {
    /**
     * Apart from its tab permission, this tab holds the agenda and dashboard permissions, and it
     * needs no license.
     */
    DASHBOARD(
            List.of(
                    SecEPermission.AAM_DASHBOARD_TAB,
                    SecEPermission.AAM_AGENDA_READ,
                    SecEPermission.AAM_AGENDA_WRITE,
                    SecEPermission.AAM_DASHBOARD_READ
            ),
            false
    ),
    /**
     * This has the longest list, with 13 permissions. It covers read access across sites, devices,
     * visual profiles and global settings, plus write access to zones, RTP destinations and the
     * scheduler.
     */
    SCHEDULING_AND_DESTINATIONS(
            List.of(
                    SecEPermission.AAM_SCHEDULING_AND_DESTINATIONS_TAB,
                    SecEPermission.AAM_SITE_READ,
                    SecEPermission.AAM_ZONE_READ,
                    SecEPermission.AAM_ZONE_WRITE,
                    SecEPermission.AAM_LIBRARY_READ,
                    SecEPermission.AAM_SOURCE_READ,
                    SecEPermission.AAM_RTP_DESTINATION_READ,
                    SecEPermission.AAM_RTP_DESTINATION_WRITE,
                    SecEPermission.AAM_SCHEDULER_READ,
                    SecEPermission.AAM_SCHEDULER_WRITE,
                    SecEPermission.AAM_DEVICES_READ,
                    SecEPermission.AAM_VISUAL_PROFILE_READ,
                    SecEPermission.AAM_GLOBAL_SETTINGS_READ
            ),
            false
    ),
    /**
     * This tab holds only its own tab, read and write permissions.
     */
    OPENING_HOURS(
            List.of(
                    SecEPermission.AAM_OPENING_HOURS_TAB,
                    SecEPermission.AAM_OPENING_HOURS_READ,
                    SecEPermission.AAM_OPENING_HOURS_WRITE
            ),
            true
    ),
    /**
     * Gives read and write access to sources and SIP microphones, plus port write access. It
     * shares AAM_PORTS_WRITE with MUSIC and SIP_SETTINGS.
     */
    PAGING_SOURCES(
            List.of(
                    SecEPermission.AAM_PAGING_SOURCES_TAB,
                    SecEPermission.AAM_SOURCE_READ,
                    SecEPermission.AAM_SOURCE_WRITE,
                    SecEPermission.AAM_SIP_MIC_READ,
                    SecEPermission.AAM_SIP_MIC_WRITE,
                    SecEPermission.AAM_ZONE_READ,
                    SecEPermission.AAM_PORTS_WRITE,
                    SecEPermission.AAM_VISUAL_PROFILE_READ
            ),
            false
    ),
    ANNOUNCEMENTS(
            List.of(
                    SecEPermission.AAM_ANNOUNCEMENTS_TAB,
                    SecEPermission.AAM_SOURCE_READ,
                    SecEPermission.AAM_LIBRARY_READ,
                    SecEPermission.AAM_LIBRARY_WRITE
            ),
            true
    ),
    MUSIC(
            List.of(
                    SecEPermission.AAM_MUSIC_TAB,
                    SecEPermission.AAM_SOURCE_READ,
                    SecEPermission.AAM_SOURCE_WRITE,
                    SecEPermission.AAM_LIBRARY_READ,
                    SecEPermission.AAM_LIBRARY_WRITE,
                    SecEPermission.AAM_MEDIA_HW_READ,
                    SecEPermission.AAM_MEDIA_HW_WRITE,
                    SecEPermission.AAM_PORTS_WRITE
            ),
            true
    ),
    VOLUMES(
            List.of(
                    SecEPermission.AAM_VOLUMES_TAB,
                    SecEPermission.AAM_SITE_READ,
                    SecEPermission.AAM_SITE_WRITE,
                    SecEPermission.AAM_VOLUME_CONTROLLER_READ,
                    SecEPermission.AAM_VOLUME_CONTROLLER_WRITE
            ),
            true
    ),
    /**
     * This tab needs no license, unlike ANNOUNCEMENTS and MUSIC, even though it also reads the
     * library and sources.
     */
    PAGING(
            List.of(
                    SecEPermission.AAM_PAGING_TAB,
                    SecEPermission.AAM_PAGING_READ,
                    SecEPermission.AAM_PAGING_WRITE,
                    SecEPermission.AAM_LIBRARY_READ,
                    SecEPermission.AAM_ZONE_READ,
                    SecEPermission.AAM_GLOBAL_SETTINGS_READ,
                    SecEPermission.AAM_SOURCE_READ,
                    SecEPermission.AAM_VISUAL_PROFILE_READ
            ),
            false
    ),
    DEVICES(
            List.of(
                    SecEPermission.AAM_DEVICES_TAB,
                    SecEPermission.AAM_DEVICES_READ,
                    SecEPermission.AAM_DEVICES_WRITE,
                    SecEPermission.AAM_SITE_READ,
                    SecEPermission.AAM_GLOBAL_SETTINGS_READ
            ),
            true
    ),
    PHYSICAL_ZONES(
            List.of(
                    SecEPermission.AAM_PHYSICAL_ZONES_TAB,
                    SecEPermission.AAM_SITE_READ,
                    SecEPermission.AAM_DEVICES_READ,
                    SecEPermission.AAM_DEVICES_WRITE,
                    SecEPermission.AAM_RTP_DESTINATION_READ,
                    SecEPermission.AAM_RTP_DESTINATION_WRITE,
                    SecEPermission.AAM_ZONE_READ,
                    SecEPermission.AAM_GLOBAL_SETTINGS_READ
            ),
            true
    ),
    VOLUME_CALIBRATION(
            List.of(
                    SecEPermission.AAM_VOLUME_CALIBRATION_TAB,
                    SecEPermission.AAM_SITE_READ,
                    SecEPermission.AAM_SITE_WRITE,
                    SecEPermission.AAM_DEVICES_READ,
                    SecEPermission.AAM_ZONE_READ
            ),
            true
    ),
    VOLUME_CONTROLLERS(
            List.of(
                    SecEPermission.AAM_VOLUME_CONTROLLERS_TAB,
                    SecEPermission.AAM_VOLUME_CONTROLLER_READ,
                    SecEPermission.AAM_VOLUME_CONTROLLER_WRITE,
                    SecEPermission.AAM_DEVICES_READ,
                    SecEPermission.AAM_ZONE_READ,
                    SecEPermission.AAM_ACCESSORY_READ
            ),
            true
    ),
    ACCESSORIES(
            List.of(
                    SecEPermission.AAM_ACCESSORIES_TAB,
                    SecEPermission.AAM_ACCESSORY_READ,
                    SecEPermission.AAM_ACCESSORY_WRITE,
                    SecEPermission.AAM_VOLUME_CONTROLLER_READ
            ),
            true
    ),
    /**
     * This is the only tab that includes AAM_REPORT_READ.
     */
    SIP_SETTINGS(
            List.of(
                    SecEPermission.AAM_SIP_SETTINGS_TAB,
                    SecEPermission.AAM_SIP_SERVER_READ,
                    SecEPermission.AAM_SIP_SERVER_WRITE,
                    SecEPermission.AAM_PORTS_WRITE,
                    SecEPermission.AAM_REPORT_READ
            ),
            false
    ),
    /**
     * This is the shortest list: the tab permission plus log read access, which SYSTEM_SETTINGS
     * also grants.
     */
    EVENT_LOG(
            List.of(
                    SecEPermission.AAM_EVENT_LOG_TAB,
                    SecEPermission.AAM_LOGS_READ
            ),
            true
    ),
    USER_MANAGEMENT(
            List.of(
                    SecEPermission.AAM_USER_MANAGEMENT_TAB,
                    SecEPermission.AAM_USER_MANAGEMENT_READ,
                    SecEPermission.AAM_USER_MANAGEMENT_WRITE
            ),
            true
    ),
    /**
     * The write permission is listed before the read permission here; no code shown depends on the
     * order within a list.
     */
    VISUAL_PROFILES(
            List.of(
                    SecEPermission.AAM_VISUAL_PROFILE_TAB,
                    SecEPermission.AAM_VISUAL_PROFILE_WRITE,
                    SecEPermission.AAM_VISUAL_PROFILE_READ
            ),
            true
    ),
    /**
     * This tab is the only holder of AAM_GLOBAL_SETTINGS_WRITE. It needs no license.
     */
    SYSTEM_SETTINGS(
            List.of(
                    SecEPermission.AAM_SYSTEM_SETTINGS_TAB,
                    SecEPermission.AAM_GLOBAL_SETTINGS_READ,
                    SecEPermission.AAM_GLOBAL_SETTINGS_WRITE,
                    SecEPermission.AAM_VISUAL_PROFILE_READ,
                    SecEPermission.AAM_LOGS_READ
            ),
            false
    );

    /**
     * List.of gives an immutable list that rejects null elements but allows duplicates. Callers of
     * the getter therefore cannot add or remove permissions.
     */
    private final List<SecEPermission> permissions;
    /**
     * This is true for twelve of the eighteen tabs.
     */
    private final boolean licenseNeeded;

    /**
     * Enum constructors run once per constant, when the class initialises, so the lists are fixed
     * for the life of the JVM.
     */
    AamPermissionTabs(List<SecEPermission> permissions, boolean licenseNeeded) {
        this.permissions = permissions;
        this.licenseNeeded = licenseNeeded;
    }
}
