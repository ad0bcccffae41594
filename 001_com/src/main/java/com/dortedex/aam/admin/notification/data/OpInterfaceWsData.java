/*
 * Mutable data holder with Lombok-generated accessors and constructors, carrying sets of busy zone
 * and sink ids, a table name and a temporary zone id.
 */
package com.dortedex.aam.admin.notification.data;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class OpInterfaceWsData {
    private Set<Integer> busyZones;
    private Set<Integer> busySinks;
    private String tableName;
    private Integer tempZoneId;
}
