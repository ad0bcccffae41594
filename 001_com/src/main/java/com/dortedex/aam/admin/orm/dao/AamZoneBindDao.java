/*
 * Declares deletion, saving and listing of zone binds by zone or child zone, including parents of
 * volume or physical type and parents with property sources of a given type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneBind;

import java.util.List;

public interface AamZoneBindDao {
    void delete(int bindId);

    void deleteByZoneId(int zoneId);

    List<AamZoneBind> listByZoneId(int zoneId);

    List<AamZoneBind> listByZoneIdForTargets(int zoneId);

    List<AamZoneBind> listVolumeBinds(int zoneId);

    List<AamZoneBind> listPhysicalParent(int childZoneId);

    void save(AamZoneBind aamZoneBind);

    List<AamZoneBind> listBindsWithPropSources(List<Integer> childZoneIds, int devSourceType);
}
