/*
 * Reads and writes site rows through three nnmapper relations that share the DSConf. One handles
 * the bare site, one also fills the site's prop through the PROP_JOIN left join, and one writes
 * the prop row. The leader site is found by matching the site UUID against the global prop's UUID,
 * which is asked from AamGlobalPropDao on every call. Saves write the site first and then its prop
 * when one is present.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOne;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Keeps no copy of the leader site: a copy cleared inside a save's transaction could be refilled
 * with the old row by a concurrent reader before the save commits.
 */
@Component
public class AamSiteDaoImpl implements AamSiteDao {

    /**
     * Joins the site's own prop (object type SITE) under the alias of relationWithProp.
     */
    private static final String PROP_JOIN = "left join aam_prop ap on ap.objectid = s.id and ap.objecttype = :siteType ";

    private final DSConf dsConf;
    private final AamGlobalPropDao aamGlobalPropDao;

    private final Relation<AamSite> relation = new Relation<>(AamSite.class).withAlias("s");

    /**
     * The aliases s and ap here are the ones PROP_JOIN and the where clauses use, so the join text
     * and this relation must change together.
     */
    private final Relation<AamSite> relationWithProp = new Relation<>(AamSite.class).withAlias("s")
            .withJoins(new ToOne<>(AamProp.class).withAlias("ap"));

    /**
     * It has no alias because it only saves props and never runs a hand-written select.
     */
    private final Relation<AamProp> relationProp = new Relation<>(AamProp.class).withNonInsertableNulls();

    public AamSiteDaoImpl(DSConf dsConf, AamGlobalPropDao aamGlobalPropDao) {
        this.dsConf = dsConf;
        this.aamGlobalPropDao = aamGlobalPropDao;
    }

    @Override
    public AamSite getPrivateLeaderSite() {
        // Throws NoRecordException when no site has the global UUID.
        return relationWithProp.selectOne(dsConf, PROP_JOIN + "where s.uuid = :uuid",
                Map.of("siteType", NetspkEAamPropType.SITE.getCode(), "uuid", aamGlobalPropDao.getAamGlobalProp().getUuid()));
    }

    @Override
    public void invalidateCache() {
        // nothing is kept
    }

    @Override
    public List<AamSite> getAamSites() {
        return relationWithProp.selectMany(dsConf, PROP_JOIN + "order by s.id",
                Map.of("siteType", NetspkEAamPropType.SITE.getCode()));
    }

    @Override
    public AamSite getAamSite(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public AamSite getAamSiteWithProp(Integer id) {
        // selectOneOpt turns a missing site into an empty Optional, which is mapped here to null,
        // unlike getAamSite, which throws NoRecordException.
        return relationWithProp.selectOneOpt(dsConf, PROP_JOIN + "where s.id = :id",
                Map.of("siteType", NetspkEAamPropType.SITE.getCode(), "id", id)).orElse(null);
    }

    @Override
    public void saveAamSite(AamSite aamSite) {
        relation.save(dsConf, aamSite);
    }

    @Override
    public void saveAamSiteWithProp(AamSite aamSite) {
        relation.save(dsConf, aamSite);
        // A site loaded without a prop row has nothing more to write.
        if (aamSite.getAamProp() != null) {
            relationProp.save(dsConf, aamSite.getAamProp());
        }
    }
}
