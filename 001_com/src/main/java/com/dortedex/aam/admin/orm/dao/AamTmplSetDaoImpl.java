/*
 * Stores template sets with their source links and loads them together with device sources and
 * schedulers. create saves the set first, then copies the set's id into each child set-source row
 * before saving that row. Reads pair relationWithSourcesAndSchedulers with the DEEPJOINS SQL,
 * whose aliases must match DEEPJOINS_REL. AamTmplDaoImpl reuses both to nest set data under
 * templates.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.db.model.sub.AamTmplSetSource;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AamTmplSetDaoImpl implements AamTmplSetDao {

    private final DSConf dsConf;

    private static final Relation<AamTmplSet> relationCreate = new Relation<>(AamTmplSet.class).withAlias("ats");

    private static final Relation<AamTmplSetSource> relationCreateSetSource = new Relation<>(AamTmplSetSource.class).withAlias("atss");

    /**
     * Protected so AamTmplDaoImpl in the same package can nest these joins. Set sources come with
     * their device source and that source's own deep joins; schedulers come with their event's
     * text profile and text source.
     */
    protected static final Join[] DEEPJOINS_REL = {
            new ToMany(AamTmplSetSource.class).withAlias("atss")
                    .withJoins(new ToOnePrim<>(AamDevSource.class).withAlias("ads").
                            withJoins(AamDevSourceDaoImpl.DEEPJOINS_REL)),
            new ToMany(DbItfSchedulers.class).withAlias("dis")
                    .withJoins(new ToOnePrim<>(AamSchedEvent.class).withAlias("ase").
                            withJoins(new ToOnePrim<>(AamTextProfile.class).withAlias("atxp1"),
                                    new ToOnePrim<>(AamTextSource.class).withAlias("atxs1")))};

    private static final Relation<AamTmplSet> relationWithSourcesAndSchedulers = new Relation<>(AamTmplSet.class)
            .withAlias("ats")
            .withJoins(DEEPJOINS_REL);

    /**
     * Schedulers are joined only when their type is AAM_TMPL_SET, so dis.extid is read as a set id
     * just for that type. An event joins on the same id as its scheduler. The string ends with the
     * device-source joins, whose named parameters must be supplied from
     * AamDevSourceDaoImpl.DEEPJOINS_MAP.
     */
    public static final String DEEPJOINS =
            " left join aam_tmpl_set_source atss on (ats.id=atss.tmplsetid) " +
                    " left join aam_dev_source ads on (atss.sourceid=ads.id) " +
                    " left join db_itf_schedulers dis on (ats.id=dis.extid and dis.type=" +
                    DbitfESchedulerType.AAM_TMPL_SET.getCode() + ")" +
                    " left join aam_sched_event ase on (ase.id = dis.id)" +
                    " left join aam_text_profile atxp1 on (atxp1.id = ase.textprofileid)" +
                    " left join aam_text_source atxs1 on (atxs1.id = ase.textsourceid) " +
                    AamDevSourceDaoImpl.DEEPJOINS_NAMED_PARAMS;

    public AamTmplSetDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamTmplSet create(AamTmplSet aamTmplSet) {
        // The set must be saved before its children, because each child takes its tmplsetid from
        // the set's id read just below.
        relationCreate.save(dsConf, aamTmplSet);
        // Only the children in the passed list are written. Nothing is deleted here.
        aamTmplSet.getAamTmplSetSources().forEach(atss -> {
            atss.setTmplsetid(aamTmplSet.getId());
            relationCreateSetSource.save(dsConf, atss);
        });

        // Returns the same instance that was passed in, now holding its id, and whose children
        // hold the matching tmplsetid.
        return aamTmplSet;
    }

    @Override
    public AamTmplSet getOne(Long tmplSetId) {
        String condition = DEEPJOINS +
                " where ats.id=:tmplSetId ";
        // The shared map is copied because tmplSetId is added to it.
        Map<String, Object> parameters = new HashMap<>(AamDevSourceDaoImpl.DEEPJOINS_MAP);
        parameters.put("tmplSetId", tmplSetId);

        return relationWithSourcesAndSchedulers.selectOne(dsConf, condition, parameters);
    }

    @Override
    public List<AamTmplSet> getAll() {
        Map<String, Object> parameters = new HashMap<>(AamDevSourceDaoImpl.DEEPJOINS_MAP);
        // There is no where clause, so every set is loaded with its joined data.
        return relationWithSourcesAndSchedulers.selectMany(dsConf, DEEPJOINS, parameters);
    }

    @Override
    public void update(AamTmplSet aamTmplSet) {
        // Unlike create, this saves only the set row. Its set-source children are not written.
        relationCreate.save(dsConf, aamTmplSet);
    }

    @Override
    public void delete(long templateSetId) {
        // Only the set row is removed by this code. No child rows are deleted here.
        relationCreate.deleteOneById(dsConf, templateSetId);
    }

    @Override
    public Optional<AamTmplSet> findById(Integer id) {
        // A fresh bare relation is used, so the condition names the unqualified id column and
        // nothing is joined.
        return new Relation<>(AamTmplSet.class)
                .selectOneOpt(dsConf, "where id=:id", Map.of("id", id));
    }


}
