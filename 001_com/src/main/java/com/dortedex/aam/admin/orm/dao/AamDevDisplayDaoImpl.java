/*
 * Saves device display rows with their display profile joined, and handles the profileuse flag of
 * aam_dev_display in bulk. One operation sets the flag to false on all rows, and another counts
 * the rows where it is true.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevDisplay;
import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamDevDisplayDaoImpl implements AamDevDisplayDao {
    private final DSConf dsConf;
    private final Relation<AamDevDisplay> relation = new Relation<>(AamDevDisplay.class).withAlias("add")
            .withJoins(
                    new ToOnePrim<>(AamDisplayProfile.class).withAlias("adp").withNonUpdatableNulls()
            );

    public AamDevDisplayDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamDevDisplay aamDevDisplay) {
        relation.save(dsConf, aamDevDisplay);
    }

    @Override
    public void disableOverrideForAll() {
        // Affects every row, with no filter, so afterwards getDefaultOverriddenCount returns zero
        // until a save sets the flag again.
        String propSql = "update aam_dev_display set profileuse=false";
        RsCommand.execute(dsConf, propSql);
    }

    @Override
    public long getDefaultOverriddenCount() {
        // Builds a relation without the profile join, since only rows with profileuse true are
        // counted.
        return new Relation<>(AamDevDisplay.class)
                .withAlias("add")
                .selectCount(dsConf, new SimpleQuery("where add.profileuse=:profileuse", Map.of("profileuse", true)));
    }
}
