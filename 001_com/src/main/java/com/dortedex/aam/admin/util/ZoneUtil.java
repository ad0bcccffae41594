/*
 * Builds the chain of physical parent zones of a zone by following binds upward one level at a
 * time, and wraps that chain with the zone's id and name in a brief.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.PathElementJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Paths of physical zones. Not to be confused with service.ZoneUtil, which decides whether zone
 * sources can be deleted.
 */
public class ZoneUtil {

    private ZoneUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The physical zones above the zone, nearest parent first (the order the zone listings use).
     */
    public static List<PathElementJson> constructPath(int zoneId, AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao) {
        List<PathElementJson> path = new ArrayList<>();
        // The set starts with the zone itself, so a bind that leads back to it ends the walk.
        Set<Integer> visited = new HashSet<>();
        visited.add(zoneId);
        int current = zoneId;
        while (true) {
            // When a zone has several physical parents, only the first one is followed.
            List<AamZoneBind> parents = aamZoneBindDao.listPhysicalParent(current);
            // The walk stops at the top or at a zone already seen, so a cycle cannot loop forever.
            // Example: binds from A to B and from B to A, started at A, give the path [B].
            if (parents.isEmpty() || !visited.add(parents.getFirst().getZoneid())) {
                return path;
            }
            current = parents.getFirst().getZoneid();
            AamZone parent = aamZoneDao.getAamZone(current);
            PathElementJson element = new PathElementJson();
            element.setId(parent.getId());
            element.setName(parent.getName());
            element.setType(parent.getTypeEnum());
            path.add(element);
        }
    }

    /**
     * Id, name and path of the zone.
     */
    public static ZoneBriefJson constructZoneBrief(int zoneId, AamZoneDao aamZoneDao, AamZoneBindDao aamZoneBindDao) {
        AamZone zone = aamZoneDao.getAamZone(zoneId);
        ZoneBriefJson brief = new ZoneBriefJson();
        brief.setId(zone.getId());
        brief.setName(zone.getName());
        // The path holds only ancestors and never the zone itself.
        brief.setPath(constructPath(zoneId, aamZoneDao, aamZoneBindDao));
        return brief;
    }
}
