/*
 * Device counters for the dashboard: all, offline, unassigned, error and minor-error counts, set
 * through either constructor or the setters.
 */
package com.dortedex.aam.admin.api.json;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DashboardDevicesData {
    private long allCount;
    private long offlineCount;
    private long unassignedCount;
    private long errorCount;
    private long minorErrorCount;

    /**
     * Leaves minorErrorCount at zero. Each Long is unboxed, so a null argument throws
     * NullPointerException.
     */
    public DashboardDevicesData(Long allCount, Long offlineCount, Long unassignedCount, Long errorCount) {
        this.allCount = allCount;
        this.offlineCount = offlineCount;
        this.unassignedCount = unassignedCount;
        this.errorCount = errorCount;
    }
}
