/*
 * Persists AamTextProfile records and queries them with their light profile and text source joined
 * in. Reads and saves go through RELATION_WITH_JOINS together with the JOINS text, whose aliases
 * alp and ats must match it, while deletion and the usage check go through the join-free RELATION.
 * replaceProfile and isUsed cover the same four tables that hold textprofileid, so adding a
 * referencing table means changing both.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLightProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOnePrim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AamTextProfileDaoImpl implements AamTextProfileDao {

    private final DSConf dsConf;

    private static final Relation<AamTextProfile> RELATION =
            new Relation<>(AamTextProfile.class).withAlias("atp").withNonInsertableNulls();

    private static final Relation<AamTextProfile> RELATION_WITH_JOINS =
            new Relation<>(AamTextProfile.class)
                    .withAlias("atp")
                    .withNonInsertableNulls()
                    .withJoins(
                            new ToOnePrim<>(AamLightProfile.class).withAlias("alp"),
                            new ToOnePrim<>(AamTextSource.class).withAlias("ats")
                    );
    /**
     * Inner join on the light profile, so a profile whose light profile row is missing is left out
     * of every read; the text source is optional through the left join.
     */
    private static final String JOINS =
            "join aam_light_profile alp on alp.id = atp.lightprofileid " +
                    "left join aam_text_source ats on ats.id = atp.sourceid";

    /**
     * Only listByIds applies this ordering by profile name.
     */
    private static final String SORT = "order by atp.name";

    public AamTextProfileDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTextProfile aamTextProfile) {
        RELATION_WITH_JOINS.save(dsConf, aamTextProfile);
    }

    @Override
    public AamTextProfile getById(long id) {
        return RELATION_WITH_JOINS.selectOne(dsConf,
                JOINS + " where atp.id = :id",
                Map.of("id", id)
        );
    }

    @Override
    public List<AamTextProfile> getAllOnSite() {
        // Takes no parameters and keeps only profiles that have a site.
        return RELATION_WITH_JOINS.selectMany(dsConf,
                JOINS + " where atp.siteid IS NOT NULL"
        );
    }

    @Override
    public List<AamTextProfile> listByIds(Set<Integer> ids) {
        return RELATION_WITH_JOINS.selectMany(dsConf,
                JOINS + " where atp.id in (:ids) " + SORT,
                Map.of("ids", ids)
        );
    }

    @Override
    public Optional<AamTextProfile> findById(long id) {
        return RELATION_WITH_JOINS.selectOneOpt(dsConf,
                JOINS + " where atp.id=:id",
                Map.of("id", id)
        );
    }

    @Override
    public void delete(long id) {
        // Goes through the join-free RELATION and removes the profile by id alone.
        RELATION.deleteOneById(dsConf, id);
    }

    @Override
    public Optional<AamTextProfile> findBySourceId(Long sourceId) {
        return RELATION_WITH_JOINS.selectOneOpt(dsConf,
                JOINS + " where atp.sourceid=:sourceId",
                Map.of("sourceId", sourceId)
        );
    }

    @Override
    public Optional<AamTextProfile> findByLightProfileId(Long lightProfileId) {
        return RELATION_WITH_JOINS.selectOneOpt(dsConf,
                JOINS + " where atp.lightprofileid=:lightProfileId",
                Map.of("lightProfileId", lightProfileId)
        );
    }

    @Override
    public void replaceProfile(long textProfileId, Long replacementId) {
        // Four statements in one string, separated by semicolons, repoint every reference in the
        // device-source, property-category, scheduled-event and property tables from textProfileId
        // to replacementId.
        String propSql = "update aam_dev_source set textprofileid=:replacementId where textprofileid=:textProfileId;"
                + "update aam_prop_category set textprofileid=:replacementId where textprofileid=:textProfileId;"
                + "update aam_sched_event set textprofileid=:replacementId where textprofileid=:textProfileId;"
                + "update aam_prop set textprofileid=:replacementId where textprofileid=:textProfileId;";

        // A HashMap accepts a null replacementId, which Map.of would reject.
        Map<String, Object> params = new HashMap<>();
        params.put("textProfileId", textProfileId);
        params.put("replacementId", replacementId);

        RsCommand.execute(dsConf, propSql, params);
    }

    @Override
    public boolean isUsed(Long textProfileId) {
        // The left joins keep the profile row only when the where clause finds a reference in at
        // least one of the four tables; one profile may produce several rows, but only emptiness
        // is checked. E.g. a profile used by one prop and nothing else yields one row, so the
        // result is true.
        return !RELATION.selectMany(dsConf,
                "LEFT JOIN aam_dev_source ads on atp.id=ads.textprofileid " +
                "LEFT JOIN aam_prop_category apc on atp.id=apc.textprofileid " +
                "LEFT JOIN aam_sched_event ase on atp.id=ase.textprofileid " +
                "LEFT JOIN aam_prop ap on atp.id=ap.textprofileid " +
                "WHERE atp.id=:textProfileId AND (ads.id IS NOT NULL OR apc.id IS NOT NULL " +
                "OR ase.id IS NOT NULL OR ap.id IS NOT NULL)",
                Map.of("textProfileId", textProfileId)
        ).isEmpty();
    }
}
