/*
 * Implements AamZoneSinkDao on the nnmapper Relation API, always passing the injected DSConf along
 * with each call. One shared Relation for AamZoneSink serves the plain id-based and field-based
 * loads, saves and deletes, and the field maps name the database columns "zoneid" and "sinkid".
 * Only listByZoneIdWithDevSource builds its own Relation, with a join tree, for a hand-written SQL
 * query.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamZoneSinkDaoImpl implements AamZoneSinkDao {

    private final DSConf dsConf;
    private final Relation<AamZoneSink> relation = new Relation<>(AamZoneSink.class);

    public AamZoneSinkDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void delete(int id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public void deleteBySinkZone(int sinkId, int zoneId) {
        // Both columns go into one map, so only links that match the sink and the zone together
        // are removed.
        relation.deleteManyByFields(dsConf, Map.of(
                "sinkid", sinkId,
                "zoneid", zoneId
        ));
    }

    @Override
    public List<AamZoneSink> listByZoneId(int zoneId) {
        return relation.loadManyByFields(dsConf, Map.of("zoneid", zoneId));
    }

    @Override
    public List<AamZoneSink> listByZoneIdWithDevSource(int zoneId) {
        // A new Relation is built on each call. Its aliases azs, ads, ad and adsrc are the same
        // ones the SQL below uses. The ToMany at the innermost level reflects that one device can
        // have several sources.
        Relation<AamZoneSink> relationWD = new Relation<>(AamZoneSink.class).withAlias("azs")
                .withJoins(new Join[]{
                        new ToOnePrim<>(AamDevSink.class).withAlias("ads")
                                .withJoins(new Join[]{
                                        new ToOnePrim<>(AamDev.class).withAlias("ad")
                                                .withJoins(new Join[]{new ToMany<>(AamDevSource.class).withAlias("adsrc")})
                                })
                });
        // Left joins keep a zone sink in the result even when it has no device sink, no device or
        // no sources. The :zoneid placeholder is bound from the map.
        return relationWD.selectMany(dsConf, " left join aam_dev_sink ads on azs.sinkid = ads.id " +
                " left join aam_dev ad on ads.devid = ad.id " +
                " left join aam_dev_source adsrc on ad.id = adsrc.devid " +
                " where azs.zoneid = :zoneid ",
                Map.of(
                        "zoneid", zoneId
                )
        );
    }

    @Override
    public List<AamZoneSink> listBySinkId(int sinkId) {
        return relation.loadManyByFields(dsConf, Map.of("sinkid", sinkId));
    }

    @Override
    public List<AamZoneSink> listAll() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public void save(AamZoneSink aamZoneSink) {
        relation.save(dsConf, aamZoneSink);
    }

    @Override
    public void deleteByZone(Integer zoneId) {
        // Map.of rejects null values, so a null zoneId throws NullPointerException before any
        // query runs.
        relation.deleteManyByFields(dsConf, Map.of("zoneid", zoneId));
    }
}
