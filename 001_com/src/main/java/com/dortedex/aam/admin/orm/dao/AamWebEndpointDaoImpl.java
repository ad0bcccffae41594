/*
 * Stores and reads web endpoints. A plain relation handles saves, full loads and id lookups, while
 * a deep relation loads each endpoint with its device source and that source's properties, text
 * profile and text source, limited to endpoints whose source of the given type has a session.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AamWebEndpointDaoImpl implements AamWebEndpointDao {

    private final DSConf dsConf;

    /**
     * Plain relation without joins, used for saves and single-table loads.
     */
    private final Relation<AamWebEndpoint> simpleRelation = new Relation<>(AamWebEndpoint.class).withNonInsertableNulls();
    /**
     * Alias tree awe, ads, aps, ap, atp, ats; the join text in getAamWebEndpointsWithPropSrc must
     * use the same aliases.
     */
    private final Relation<AamWebEndpoint> relation = new Relation<>(AamWebEndpoint.class).withAlias("awe")
            .withJoins(
                    new ToOne(AamDevSource.class).withAlias("ads")
                            .withJoins(
                                    new ToMany(AamPropSource.class).withAlias("aps")
                                            .withJoins(
                                                    new ToOnePrim(AamProp.class).withAlias("ap")
                                            ),
                                    new ToOnePrim(AamTextProfile.class).withAlias("atp"),
                                    new ToOnePrim(AamTextSource.class).withAlias("ats")
                            )
            );

    @Override
    public void save(AamWebEndpoint aamWebEndpoint) {
        this.simpleRelation.save(dsConf, aamWebEndpoint);
    }

    @Override
    public List<AamWebEndpoint> getAamWebEndpoints() {
        return this.simpleRelation.loadManyAll(dsConf);
    }

    @Override
    public List<AamWebEndpoint> getAamWebEndpointsWithPropSrc(int sourceType) {
        // The inner join on aam_session drops endpoints whose device source of sourceType has no
        // session, and so also endpoints with no such source; ass only filters and is not mapped.
        // The left joins keep sources without text profile, text source or properties.
        String joinQuery = """
                left join aam_dev_source ads on ads.propid = awe.id and ads.type = :sourceType \
                join aam_session ass on ass.sourceid = ads.id \
                left join aam_text_profile atp on (atp.id = ads.textprofileid) \
                left join aam_text_source ats on (ats.id = ads.textsourceid) \
                left join aam_prop_source aps on aps.sourceid = ads.id \
                left join aam_prop ap on ap.id = aps.propid \
                """;
        return relation.selectMany(dsConf, joinQuery, Map.of("sourceType", sourceType));
    }

    @Override
    public AamWebEndpoint getAamWebEndpoint(Integer id) {
        return this.simpleRelation.loadOneById(dsConf,id);
    }
}
