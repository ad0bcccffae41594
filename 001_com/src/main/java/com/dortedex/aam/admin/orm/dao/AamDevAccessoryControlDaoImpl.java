/*
 * Implements the accessory control DAO with one Relation under alias adac. Lookups from the
 * accessory side filter on accessoryid. Lookups from the target side match targettype against the
 * PROP_SOURCE code, and the zone-and-source lookup also joins through aam_prop_source and
 * aam_prop.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamDevAccessoryControlDaoImpl implements AamDevAccessoryControlDao {

    private final DSConf dsConf;
    private final Relation<AamDevAccessoryControl> relation = new Relation<>(AamDevAccessoryControl.class).withAlias("adac");

    public AamDevAccessoryControlDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamDevAccessoryControl aamDevAccessoryControl) {
        relation.save(dsConf, aamDevAccessoryControl);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public Optional<AamDevAccessoryControl> loadByAccessoryIdAndControlId(int accessoryId, int controlId) {
        // Several rows with the same accessory and control pair are tolerated: the one with the
        // lowest id is returned, or empty when there is none.
        return relation.selectMany(dsConf, "where adac.accessoryid = :accessoryid and adac.controlid = :controlid order by adac.id",
                Map.of("accessoryid", accessoryId, "controlid", controlId)).stream().findFirst();
    }

    @Override
    public List<AamDevAccessoryControl> loadByAccessoryId(Integer accessoryId) {
        // Ordered by control id first and then by row id, so an accessory's controls come back in
        // control order.
        return relation.selectMany(dsConf, "where adac.accessoryid = :accessoryid order by adac.controlid, adac.id",
                Map.of("accessoryid", accessoryId));
    }

    @Override
    public List<AamDevAccessoryControl> loadByZoneAndSource(Integer zoneId, Integer sourceId) {
        // The prop must be a zone prop (objecttype ZONE) of zoneId, and its prop source must point
        // at sourceId. The joins are inner, so controls whose prop source or prop no longer exists
        // are not listed. Example: zone 7 and source 3 find the controls whose targetid is an
        // aam_prop_source row with sourceid 3 under a prop of zone 7.
        return relation.selectMany(dsConf,
                "join aam_prop_source aps on aps.id = adac.targetid " +
                        "join aam_prop ap on ap.id = aps.propid and ap.objecttype = :zoneType " +
                        "where adac.targettype = :targetType and ap.objectid = :zoneId and aps.sourceid = :sourceId " +
                        "order by adac.id",
                Map.of("zoneType", NetspkEAamPropType.ZONE.getCode(),
                        "targetType", NetspkEAamControlTargetType.PROP_SOURCE.getCode(),
                        "zoneId", zoneId,
                        "sourceId", sourceId));
    }

    @Override
    public List<AamDevAccessoryControl> loadByPropSourceId(Integer propSourceId) {
        // Only PROP_SOURCE targets are prop source ids; a DEV_SOURCE target with the same number
        // is another row's id.
        return relation.selectMany(dsConf, "where adac.targettype = :targetType and adac.targetid = :targetId order by adac.id",
                Map.of("targetType", NetspkEAamControlTargetType.PROP_SOURCE.getCode(), "targetId", propSourceId));
    }

    @Override
    public void deleteByAccessoryId(Integer accessoryId) {
        relation.deleteManyByFields(dsConf, Map.of("accessoryid", accessoryId));
    }

    @Override
    public void deleteByTarget(int targetType, Integer targetId) {
        // Both fields must match, so a row with the same targetid under another target type is
        // kept.
        relation.deleteManyByFields(dsConf, Map.of("targettype", targetType, "targetid", targetId));
    }
}
