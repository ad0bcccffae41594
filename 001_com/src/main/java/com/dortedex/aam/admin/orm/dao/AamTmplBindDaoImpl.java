/*
 * Reads and writes template bindings through the nnmapper relation. Scheduler lookups keep only
 * rows whose objecttype equals the SCHED bind-type code. The static relation handles saves, field
 * lookups, id lookups and deletes. getByScheduler builds its own joined relation on each call so
 * the bound template is filled as well.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AamTmplBindDaoImpl implements AamTmplBindDao {

    private final DSConf dsConf;

    private static final Relation<AamTmplBind> relation = new Relation<>(AamTmplBind.class)
            .withNonInsertableNulls()
            .withNonUpdatableNulls();

    @Override
    public void save(AamTmplBind aamTmplBind) {
        relation.save(dsConf, aamTmplBind);
    }

    @Override
    public AamTmplBind getByTemplateAndScheduler(Long templateId, Integer schedulerId) {
        // All three columns must match. When several rows match, the first in returned order is
        // used; when none match, the result is null.
        List<AamTmplBind> foundList = relation.loadManyByFields(dsConf,
                Map.of("tmplid", templateId, "objectid", schedulerId, "objecttype", NetspkEAamTmplBindType.SCHED.getCode()));
        return foundList.isEmpty() ? null : foundList.get(0);
    }

    @Override
    public AamTmplBind getByScheduler(Integer schedulerId) {
        // The aliases atb and atp must stay equal to the aliases in the SQL below, or the joined
        // template columns will not map onto the result.
        var relationWithJoins = new Relation<>(AamTmplBind.class)
                .withNonInsertableNulls()
                .withNonUpdatableNulls()
                .withAlias("atb")
                .withJoins(new ToOnePrim(AamTmpl.class).withAlias("atp"));

        // The left join keeps bindings whose template row is missing. The where clause filters on
        // the binding's own columns.
        List<AamTmplBind> foundList = relationWithJoins.selectMany(dsConf,
                "left join aam_tmpl atp on atp.id = atb.tmplid where objectid=:objectid and objecttype=:objecttype",
                Map.of("objectid", schedulerId, "objecttype", NetspkEAamTmplBindType.SCHED.getCode()));
        // If a scheduler has more than one SCHED binding, only the first row counts. No binding
        // gives null.
        return foundList.isEmpty() ? null : foundList.getFirst();
    }

    @Override
    public Optional<AamTmplBind> getById(Long bindId) {
        return relation.loadOneByIdOpt(dsConf, bindId);
    }

    @Override
    public void delete(Long id) {
        relation.deleteOneById(dsConf, id);
    }

}
