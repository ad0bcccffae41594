/*
 * Stores and queries binds between a zone (zoneid) and a child zone (childid). Single-table calls
 * use a shared alias-free relation, while each joined query builds its own relation whose aliases
 * match its SQL text. Queries either walk down from a zone to its children's zones, or up from
 * child zones to parents of a given zone type or with a property source of a given device type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamZoneBindDaoImpl implements AamZoneBindDao {
    private final DSConf dsConf;
    /**
     * Alias-free relation for saves, deletes and field lookups; the joined queries build their
     * own.
     */
    private final Relation<AamZoneBind> relation = new Relation<>(AamZoneBind.class);

    public AamZoneBindDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void delete(int bindId) {
        relation.deleteOneById(dsConf, bindId);
    }

    @Override
    public void deleteByZoneId(int zoneId) {
        // Removes every bind whose zoneid is the given zone; binds where that zone is the child
        // are untouched.
        relation.deleteManyByFields(dsConf, Map.of("zoneid", zoneId));
    }

    @Override
    public List<AamZoneBind> listByZoneId(int zoneId) {
        return relation.loadManyByFields(dsConf, Map.of("zoneid", zoneId));
    }

    @Override
    public List<AamZoneBind> listByZoneIdForTargets(int zoneId) {
        // This local relation shadows the field; it loads each bind's child zone with the zone's
        // property, its own binds and its sinks.
        Relation<AamZoneBind> relation = new Relation<>(AamZoneBind.class)
                .withAlias("azb")
                .withJoins(new ToOnePrim(AamZone.class).withAlias("az")
                        .withJoins(
                                new ToOne(AamProp.class).withAlias("ap"),
                                new ToMany(AamZoneBind.class).withAlias("azbc"),
                                new ToMany(AamZoneSink.class).withAlias("azs")
                        )
                );
        // The property join is inner and limited to zone-type properties, so child zones without a
        // zone property are dropped; the left joins keep child zones with no binds or sinks.
        return relation.selectMany(dsConf, """
                 join aam_zone az on azb.childid = az.id \
                join aam_prop ap on az.id = ap.objectid and ap.objecttype = """ + NetspkEAamPropType.ZONE.getCode() + " " +
                " left join aam_zone_bind azbc on az.id = azbc.zoneid " +
                " left join aam_zone_sink azs on az.id = azs.zoneid " +
                " where azb.zoneid = :zoneid "
                , Map.of("zoneid", zoneId));
    }

    @Override
    public List<AamZoneBind> listVolumeBinds(int zoneId) {
        Relation<AamZoneBind> relationZones = new Relation<>(AamZoneBind.class)
                .withAlias("azb")
                .withJoins(
                        new ToOnePrim(AamZone.class).withAlias("az")
                );
        // The zone type test in the where clause discards binds whose parent zone is missing or
        // not a volume, so the left join acts as an inner one.
        String condition = "left join aam_zone az on azb.zoneid=az.id where azb.childid=:childid and az.type="+ NetspkEAamZoneType.VOLUME.getCode();
        return relationZones.selectMany(dsConf, condition, Map.of("childid", zoneId));
    }
    @Override
    public List<AamZoneBind> listPhysicalParent(int childZoneId) {
        Relation<AamZoneBind> relationZones = new Relation<>(AamZoneBind.class)
                .withAlias("azb")
                .withJoins(
                        new ToOnePrim(AamZone.class).withAlias("az")
                );
        // Same shape as listVolumeBinds, but keeps parents of physical type.
        String condition = "left join aam_zone az on azb.zoneid=az.id where azb.childid=:childid and az.type="+ NetspkEAamZoneType.PHYSICAL.getCode();
        return relationZones.selectMany(dsConf, condition, Map.of("childid", childZoneId));
    }

    @Override
    public void save(AamZoneBind aamZoneBind) {
        this.relation.save(dsConf,aamZoneBind);
    }

    @Override
    public List<AamZoneBind> listBindsWithPropSources(List<Integer> childZoneIds, int devSourceType) {
        // Loads each bind's parent zone with its property, that property's source and the source's
        // device source.
        Relation<AamZoneBind> relation = new Relation<>(AamZoneBind.class)
                .withAlias("azb")
                .withJoins(
                        new ToOnePrim(AamZone.class).withAlias("az")
                                .withJoins(
                                        new ToOne(AamProp.class).withAlias("ap")
                                                .withJoins(
                                                        new ToOne(AamPropSource.class).withAlias("aps")
                                                                .withJoins(
                                                                        new ToOnePrim(AamDevSource.class).withAlias("ads")
                                                                )
                                                )
                                )
                );
        // The zone-type objectType check sits in the aps join, not the ap join; the inner joins on
        // aam_dev_source and aam_session then keep only binds whose parent zone has a source of
        // sourceType with a session. zoneIds is bound as a list for the in clause.
        String joinQuery = """
                left join aam_zone az on az.id = azb.zoneid \
                left join aam_prop ap on ap.objectid = az.id \
                left join aam_prop_source aps on aps.propid = ap.id and ap.objecttype = :objectType \
                join aam_dev_source ads on ads.id = aps.sourceid and ads.type = :sourceType \
                join aam_session ass on ass.sourceid = ads.id \
                where azb.childid in (:zoneIds)""";
        return relation.selectMany(dsConf, joinQuery,
                Map.of("objectType",NetspkEAamPropType.ZONE.getCode(),
                        "sourceType", devSourceType,
                        "zoneIds", childZoneIds));
    }
}
