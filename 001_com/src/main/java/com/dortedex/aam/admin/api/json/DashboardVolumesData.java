/*
 * Dashboard answer holding three mute flags. The all-args constructor takes them in the order
 * music, announcement, paging, so field order is part of its signature.
 */
package com.dortedex.aam.admin.api.json;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Mute flags of the site's MUSIC, ANNOUNCEMENT and PAGING categories.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DashboardVolumesData {
    private boolean musicMuted;
    private boolean announcementMuted;
    private boolean pagingMuted;
}
