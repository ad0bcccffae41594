/*
 * Plain pair of ids with Lombok accessors and both constructors; the all-arguments constructor
 * takes zoneId first, then schedulerId.
 */
package com.dortedex.aam.admin.notification.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A changed scheduler and the zone it plays in; the zone is null for a removed scheduler.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SchedulerWsData {
    private Integer zoneId;
    private Integer schedulerId;
}
