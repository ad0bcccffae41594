/*
 * Saves display profiles and loads the one linked to the site-level property. It uses a single
 * static relation configured with the table alias and the nonupdatable-null setting.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
public class AamDisplayProfileDaoImpl implements AamDisplayProfileDao {

    /**
     * Static and final, so every instance shares one relation. The alias adp has to match the
     * alias used in the SQL in loadGlobalDisplayProfile.
     */
    private static final Relation<AamDisplayProfile> RELATION =
            new Relation<>(AamDisplayProfile.class)
                    .withAlias("adp")
                    .withNonUpdatableNulls();

    private final DSConf dsConf;

    public void saveIgnoreNulls(AamDisplayProfile aamDisplayProfile) {
        RELATION.save(dsConf, aamDisplayProfile);
    }

    public AamDisplayProfile loadGlobalDisplayProfile() {
        // An inner join on aam_prop filtered by the SITE type code. A profile is therefore found
        // only when a site property row points at it through displayprofileid.
        return RELATION.selectOne(dsConf, " join aam_prop ap on ap.displayprofileid = adp.id " +
                " where ap.objecttype="+NetspkEAamPropType.SITE.getCode()+" ", Map.of());
    }
}
