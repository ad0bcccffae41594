/*
 * Spring component that reads audio profiles through an nnmapper Relation under alias aap, with an
 * optional filter that leaves out PCM-coded profiles.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamAudioProfile;

import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamAudioProfileDaoImpl implements AamAudioProfileDao {

    private final DSConf dsConf;
    private final Relation<AamAudioProfile> relation = new Relation<>(AamAudioProfile.class).withAlias("aap");

    public AamAudioProfileDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamAudioProfile> getProfiles(Boolean nonPcm) {
        // A null flag lists every profile, like false.
        if (Boolean.TRUE.equals(nonPcm)) {
            // The PCM code is bound as a named parameter. Rows with a null codec also drop out,
            // because a SQL comparison with null is not true. Both branches order by id, so the
            // order does not depend on the flag.
            return relation.selectMany(dsConf, "where aap.codec <> :pcm order by aap.id",
                    Map.of("pcm", MediaEAudioCoding.PCM.getCode()));
        }
        return relation.selectMany(dsConf, "order by aap.id");
    }
}
