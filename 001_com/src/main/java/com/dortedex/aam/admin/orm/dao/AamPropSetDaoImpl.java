/*
 * Persists and queries prop sets together with their links to prop sources. Reads go through the
 * static RELATION, which runs from set to set sources to prop source. save uses its own relation
 * with orphan handling on the links, and get loads one level deeper to the device source.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Repository;

/**
 * DAO for {@link AamPropSet}.
 *
 */
@Slf4j
@Repository
public class AamPropSetDaoImpl implements AamPropSetDao {

    /**
     * The aliases aps, apss and apsc repeat those in the finder SQL below, so renaming one means
     * renaming both.
     */
    private static final Relation<AamPropSet> RELATION = new Relation<>(AamPropSet.class).withAlias("aps")
                    .withJoins(new ToMany<>(AamPropSetSource.class)
                            .withAlias("apss")
                            .withJoins(
                                    new ToOnePrim<>(AamPropSource.class).withAlias("apsc")
                ));

    private static final Relation<AamPropSetSource> RELATION_PROP_SOURCE = new Relation<>(
            AamPropSetSource.class).withAlias("apss");
    private final DSConf dsConf;
    
    public AamPropSetDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamPropSet aamPropSet) {
        // Only this relation marks the set-source join withDeleteOrphan, and it leaves out the
        // prop-source join, so saving does not go through RELATION.
        Relation<AamPropSet> relation = new Relation<>(AamPropSet.class).withAlias("aps")
                .withJoins(new ToMany<>(AamPropSetSource.class).withAlias("apss").withDeleteOrphan());
        relation.save(dsConf, aamPropSet);
    }

    @Override
    public Optional<AamPropSet> getOpt(Integer id) {
        return RELATION.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public AamPropSet get(Integer id) {
        // Unlike getOpt, this also joins each prop source's device source as adsc, and uses
        // loadOneById rather than returning an Optional.
        return new Relation<>(AamPropSet.class).withAlias("aps").withJoins(
                new ToMany<>(AamPropSetSource.class).withAlias("apss").withJoins(
                        new ToOnePrim<>(AamPropSource.class).withAlias("apsc").withJoins(
                                new ToOnePrim<>(AamDevSource.class).withAlias("adsc")
                        )
                )
        ).loadOneById(dsConf, id);
    }

    @Override
    public List<AamPropSet> findByDevSource(Integer devSourceId) {
        // With inner joins and the filter on apsc, the joined rows hold only the sources of that
        // device source, so a returned set lists only those links.
        var selSql = "join aam_prop_set_source apss on apss.propsetid = aps.id "
                + "join aam_prop_source apsc on apss.propsourceid = apsc.id "
                + "where apsc.sourceid = :devSourceId";
        return RELATION.selectMany(dsConf, selSql, Map.of("devSourceId", devSourceId));
    }

    @Override
    public List<AamPropSet> findByPropSourceIds(List<Integer> propSourceIds) {
        // Returns at once on an empty list, so no query runs with an empty in list.
        if (propSourceIds.isEmpty()) {
            return new ArrayList<>();
        }
        var selSql = "join aam_prop_set_source apss on apss.propsetid = aps.id "
                + "join aam_prop_source apsc on apss.propsourceid = apsc.id "
                + "where apsc.id in (:propSourceIds)";
        return RELATION.selectMany(dsConf, selSql, Map.of("propSourceIds", propSourceIds));
    }

    @Override
    public List<AamPropSet> findByPropId(Integer propId) {
        // aam_prop is joined only to filter on ap.id, which equals aps.propid. Because the joins
        // are inner, sets with no source link are not returned.
        var selSql = "join aam_prop ap on aps.propid = ap.id "
                + "join aam_prop_set_source apss on apss.propsetid = aps.id "
                + "join aam_prop_source apsc on apss.propsourceid = apsc.id "
                + "where ap.id = :propId";
        return RELATION.selectMany(dsConf, selSql, Map.of("propId", propId));
    }

    @Override
    public void removePropSetSources(List<Integer> propSourceIds) {
        // Makes one delete per id, removing that prop source's link rows from every set; an empty
        // list deletes nothing.
        propSourceIds.forEach(propSourceId ->
                RELATION_PROP_SOURCE.deleteManyByFields(dsConf, Map.of("propsourceid", propSourceId))
        );
    }

    @Override
    public void delete(Integer id) {
        // The plain relation has no joins configured.
        new Relation<>(AamPropSet.class).deleteOneById(dsConf, id);
    }

}
