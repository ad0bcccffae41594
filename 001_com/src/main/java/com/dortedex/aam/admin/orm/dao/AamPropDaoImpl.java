/*
 * Loads and saves props, each tied to an object by an object id and an object type code, and
 * resets category volumes in bulk. Every method builds its own relation per call.
 * findByObjectIdAndObjectType loads the widest tree, with configured categories and category
 * statistics; the others load the prop alone or with its category rows.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamPropCategoryStat;
import com.dortedex.aam.admin.db.model.sub.AamPropStat;

import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.AppendableQuery;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Repository;

/**
 * Dao for {@link AamProp}
 *
 */
@Slf4j
@Repository
public class AamPropDaoImpl implements AamPropDao {

   
    private final DSConf dsConf;

    public AamPropDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<AamProp> findByObjectIdAndObjectType(int objectId, int objectType) {
        // Two independent branches hang off the prop: its category rows with their category, and
        // its stat with per-category stats. aam_category is joined twice, as ac and acs, so each
        // branch maps its own category.
        Relation<AamProp> relation = new Relation<>(AamProp.class)
                .withAlias("ap")
                .withJoins(
                        new ToMany<>(AamPropCategory.class).withAlias("apc").withJoins(
                                new ToOnePrim<>(AamCategory.class).withAlias("ac")
                        ),
                        new ToOne<>(AamPropStat.class).withAlias("aps").withJoins(
                                new ToMany<>(AamPropCategoryStat.class).withAlias("apcs").withJoins(
                                        new ToOnePrim<>(AamCategory.class).withAlias("acs")
                                )
                        )
                );

        // Left joins keep a prop with no categories or no stats. Both branches share one query, so
        // a prop with 3 category rows and 4 stat category rows yields 12 rows.
        var appendSql = "left join aam_prop_category apc on (ap.id = apc.propid) " +
                "left join aam_category ac on (ac.id = apc.categoryid) " +
                "left join aam_prop_stat aps on aps.propid = ap.id " +
                "left join aam_prop_category_stat apcs on (aps.propid = apcs.propid) " +
                "left join aam_category acs on (acs.id = apcs.categoryid) " +
                "where ap.objectid = :objectid and ap.objecttype = :objecttype";

        AppendableQuery appendableQuery= new AppendableQuery(appendSql, Map.of("objectid", objectId, "objecttype", objectType));
        // This NeedOneUtil comes from cz.nn.common.basic.data, not the admin util used by the
        // other methods, and turns the row list into an Optional.
        return NeedOneUtil.getOneOpt(relation.selectMany(dsConf, appendableQuery), AamProp.class);
    }

    @Override
    public AamProp loadByObjectIdAndObjectType(int objectId, int objectType) {
        Relation<AamProp> relation = new Relation<>(AamProp.class);
        // Written fully qualified because the imported NeedOneUtil is the other one.
        return com.dortedex.aam.admin.util.NeedOneUtil.getJustOne(relation.loadManyByFields(dsConf,
                Map.of("objectid", objectId, "objecttype", objectType)), AamProp.class);
    }

    @Override
    public AamProp loadPropByZone(Integer zoneId) {
        Relation<AamProp> relation = new Relation<>(AamProp.class)
                .withAlias("ap")
                .withJoins(
                        new ToMany<>(AamPropCategory.class).withAlias("apc")
                );

        // The inner join on aam_zone returns nothing for an unknown zone id. The ZONE type code
        // keeps out props of other object types that share the same objectid.
        return com.dortedex.aam.admin.util.NeedOneUtil.getJustOne(relation.loadMany(dsConf, new SimpleQuery(
                "join aam_zone az on ap.objectid=az.id left join aam_prop_category apc on apc.propid = ap.id" +
                        " where az.id=:zoneId and ap.objecttype=:objectType", Map.of("zoneId", zoneId,
                "objectType", NetspkEAamPropType.ZONE.getCode())
        )), AamProp.class);
    }

    @Override
    public void saveAamProp(AamProp aamProp) {
        Relation<AamProp> relation = new Relation<>(AamProp.class).withNonInsertableNulls();
        relation.save(dsConf, aamProp);
    }

    @Override
    public void resetVolumeForZonesInSite(int siteId, int categoryid) {
        // The subqueries narrow from physical zones of the site, to their zone-type props, to
        // category rows of the given category. Example: siteId 5 and categoryid 3 reset volume to
        // defvolume only on category 3 rows of props of physical zones in site 5.
        String command = "update aam_prop_category " +
                "set volume = defvolume " +
                "where categoryid = :categoryid and " +
                "propid in (" +
                "select id from aam_prop where objecttype=:zoneType and " +
                "objectid in (select id from aam_zone where siteid=:siteId and type=:type)" +
                ")";
        RsCommand.execute(dsConf, command, Map.of("zoneType", NetspkEAamPropType.ZONE.getCode(),
                "siteId", siteId, "type", NetspkEAamZoneType.PHYSICAL.getCode(), "categoryid", categoryid));
    }

    @Override
    public AamProp loadPropById(int propId) {
        Relation<AamProp> relation = new Relation<>(AamProp.class);
        return relation.loadOneById(dsConf, propId);
    }

    @Override
    public Optional<AamProp> loadPropByUuid(UUID uuid) {
        Relation<AamProp> relation = new Relation<>(AamProp.class);
        return relation.selectOneOpt(dsConf, "where uuid = :uuid", Map.of("uuid",uuid));
    }

    @Override
    public List<AamProp> getAll() {
        Relation<AamProp> relation = new Relation<>(AamProp.class);
        return relation.loadManyAll(dsConf);
    }

}
