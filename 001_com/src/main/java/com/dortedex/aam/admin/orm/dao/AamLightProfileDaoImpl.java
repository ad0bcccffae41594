/*
 * Saves light profile records through one static relation shared by every instance, built with
 * withNonInsertableNulls, the same option saveAamProp applies to props.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLightProfile;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

/**
 * Impl of {@link AamLightProfileDao}.
 *
 */
@Component
public class AamLightProfileDaoImpl implements AamLightProfileDao {

   
    private final DSConf dsConf;

    private static final Relation<AamLightProfile> RELATION = new Relation<>(AamLightProfile.class).withAlias("alp").withNonInsertableNulls();

    public AamLightProfileDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamLightProfile aamLightProfile) {
        RELATION.save(dsConf, aamLightProfile);
    }

}
