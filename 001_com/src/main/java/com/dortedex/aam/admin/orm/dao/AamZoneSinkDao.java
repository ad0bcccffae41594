/*
 * Declares storage for zone-to-sink links: listing by zone, by sink or all, saving, and deleting
 * by id, by zone or by a sink/zone pair.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneSink;

import java.util.List;

public interface AamZoneSinkDao {
    void delete(int id);

    void deleteBySinkZone(int sinkId, int zoneId);

    List<AamZoneSink> listByZoneId(int zoneId);

    List<AamZoneSink> listByZoneIdWithDevSource(int zoneId);

    List<AamZoneSink> listBySinkId(int sinkId);

    List<AamZoneSink> listAll();

    void save(AamZoneSink newSink);

    void deleteByZone(Integer zoneId);
}
