/*
 * Loads and saves templates through three relations of growing depth. A bare one handles writes,
 * one joined with the category serves the light lookups, and a deep one also pulls in template
 * sets, site, category and scheduler bindings down to zones. Each deep query pairs relationJoined
 * with the DEEPJOINS SQL, whose table aliases must match the relation's join aliases. It also
 * copies AamDevSourceDaoImpl.DEEPJOINS_MAP as parameters, because the appended template-set joins
 * end with named parameters from that class. Light queries write their own category join and sort
 * by ORDER_BY.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.persistence.NoResultException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AamTmplDaoImpl implements AamTmplDao {

    private final DSConf dsConf;

    private final Relation<AamTmpl> relationSimple = new Relation<>(AamTmpl.class).withAlias("at");

    /**
     * Used only by queries whose SQL joins aam_category under alias acat. Without that join, the
     * category would not be filled.
     */
    private final Relation<AamTmpl> relationSimpleCategory = new Relation<>(AamTmpl.class).withAlias("at")
            .withJoins(new ToOnePrim<>(AamCategory.class).withAlias("acat"));

    /**
     * This join tree mirrors DEEPJOINS: template sets with their own deep joins, then site,
     * category and binds. Each bind reaches its scheduler, and the scheduler reaches zones by two
     * routes. One route goes directly through a prop source (aps2, ap2, az2); the other goes
     * through a prop set and its sources (apset2, apss2, aps22, ap22, az22).
     */
    private final Relation<AamTmpl> relationJoined = new Relation<>(AamTmpl.class).withAlias("at")
            .withJoins(
                    new ToMany(AamTmplSet.class).withAlias("ats")
                            .withJoins(AamTmplSetDaoImpl.DEEPJOINS_REL),
                    new ToOnePrim<>(AamSite.class).withAlias("asi"),
                    new ToOnePrim<>(AamCategory.class).withAlias("acat"),
                    new ToMany(AamTmplBind.class).withAlias("atb")
                            .withJoins( // join template-bind scheduler
                                    new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis2")
                                            .withJoins( // join scheduler prop source - zone
                                                    new ToOnePrim<>(AamPropSource.class).withAlias("aps2")
                                                            .withJoins(new ToOnePrim<>(AamProp.class).withAlias("ap2")
                                                                    .withJoins(new ToOnePrim<>(AamZone.class).withAlias("az2"))),
                                                    new ToOnePrim<>(AamPropSet.class).withAlias("apset2")
                                                            .withJoins(new ToMany(AamPropSetSource.class).withAlias("apss2")
                                                                    .withJoins(new ToOnePrim<>(AamPropSource.class).withAlias("aps22")
                                                                            .withJoins(new ToOnePrim<>(AamProp.class).withAlias("ap22")
                                                                                    .withJoins(new ToOnePrim<>(AamZone.class).withAlias("az22")))))))
            );

    /**
     * Type codes in the join conditions decide how dis2.extid is read: as a prop source id only
     * for AAM_PROP_SOURCE schedulers, and as a prop set id only for AAM_PROP_SET schedulers. Props
     * are kept only when their object type is ZONE. All joins are left joins, so a template
     * without sets, binds or schedulers is still returned.
     */
    private static final String DEEPJOINS =
            " left join aam_tmpl_set ats on (at.id=ats.tmplid) " +
                    " left join aam_site asi on (at.siteid=asi.id) " +
                    " left join aam_category acat on (at.categoryid=acat.id) " +

                    " left join aam_tmpl_bind atb on atb.tmplid = at.id " +
                    " left join db_itf_schedulers dis2 on atb.objectid = dis2.id and atb.objecttype = " +
                    NetspkEAamTmplBindType.SCHED.getCode() + " " + // join template-bind scheduler

                    " left join aam_prop_source aps2 on aps2.id = dis2.extid and dis2.type = " +
                    DbitfESchedulerType.AAM_PROP_SOURCE.getCode() + " " + // join scheduler prop source - zone
                    " left join aam_prop ap2 on ap2.id = aps2.propid and ap2.objecttype = " +
                    NetspkEAamPropType.ZONE.getCode() + " " +
                    " left join aam_zone az2 on az2.id = ap2.objectid " +

                    " left join aam_prop_set apset2 on apset2.id = dis2.extid and dis2.type = " +
                    DbitfESchedulerType.AAM_PROP_SET.getCode() + " " +
                    " left join aam_prop_set_source apss2 on apss2.propsetid = apset2.id " +
                    " left join aam_prop_source aps22 on aps22.id = apss2.propsourceid " +
                    " left join aam_prop ap22 on ap22.id = aps22.propid and ap22.objecttype = " +
                    NetspkEAamPropType.ZONE.getCode() + " " +
                    " left join aam_zone az22 on az22.id = ap22.objectid " +

                    AamTmplSetDaoImpl.DEEPJOINS;

    /**
     * Sorts by category type from high to low, then by name. The id tie-break keeps templates with
     * the same name in a fixed order.
     */
    private static final String ORDER_BY = " ORDER BY acat.type DESC, at.name ASC, at.id ASC ";

    @Override
    public void save(AamTmpl aamTmpl) {
        relationSimple.save(dsConf, aamTmpl);
    }

    @Override
    public AamTmpl getById(Long id) {
        // The shared static map is copied into a new HashMap so that adding "id" does not change
        // it for other callers.
        Map<String, Object> parameters = new HashMap<>(AamDevSourceDaoImpl.DEEPJOINS_MAP);
        parameters.put("id", id);
        // Any exception from selectOne propagates here. getBySchedulerId, by contrast, turns
        // NoResultException into null.
        return relationJoined.selectOne(dsConf, DEEPJOINS + " where at.id=:id ", parameters);
    }

    @Override
    public List<AamTmpl> getAll() {
        // There is no filter, only the ordering. A fresh copy of the shared parameter map is
        // passed in.
        return relationJoined.selectMany(dsConf, DEEPJOINS + ORDER_BY, new HashMap<>(AamDevSourceDaoImpl.DEEPJOINS_MAP));
    }

    @Override
    public void delete(AamTmpl aamTmpl) {
        relationSimple.delete(dsConf, aamTmpl);
    }

    @Override
    public AamTmpl getBySchedulerId(Integer schedulerId) {
        Map<String, Object> parameters = new HashMap<>(AamDevSourceDaoImpl.DEEPJOINS_MAP);
        // As in getById, the shared map is copied before the scheduler id is added.
        parameters.put("schedulerId", schedulerId);

        // A scheduler with no SCHED binding yields null instead of an exception. Other exceptions
        // still propagate.
        try {
            // The filter uses the binding alias atb, so only templates bound to this scheduler as
            // a SCHED object match.
            return relationJoined.selectOne(dsConf,
                    DEEPJOINS + " where atb.objectid=:schedulerId and atb.objecttype = " +
                            NetspkEAamTmplBindType.SCHED.getCode() + " ", parameters);
        } catch (NoResultException nre) {
            return null;
        }
    }

    @Override
    public Optional<AamTmpl> findById(Integer id) {
        // This bare relation has no alias and no joins, so the condition names the unqualified id
        // column.
        return new Relation<>(AamTmpl.class).selectOneOpt(dsConf, " where id=:id ", Map.of("id", id));
    }

    @Override
    public List<AamTmpl> listByIds(Set<Integer> ids) {
        // Every id in the set goes into the in clause. Ids with no row are simply absent from the
        // result, which keeps ORDER_BY order.
        return relationSimpleCategory.selectMany(dsConf,
                " left join aam_category acat on (at.categoryid=acat.id) " +
                        " where at.id in (:ids) " + ORDER_BY,
                Map.of("ids", ids)
        );
    }

    @Override
    public AamTmpl getSimpleBySetId(Long templateSetId) {
        // The inner join keeps only the template that owns this set. The category stays a left
        // join, so a template without a category is still found.
        return relationSimpleCategory.selectOne(dsConf,
                " left join aam_category acat on (at.categoryid=acat.id) " +
                        " join aam_tmpl_set ats on (at.id=ats.tmplid)" +
                        " where ats.id=:templateSetId ",
                Map.of("templateSetId", templateSetId)
        );
    }

    @Override
    public List<AamTmpl> getSimpleBySourceId(Long sourceId) {
        // Inner joins lead from the source through set-source rows and sets to templates. Only
        // templates reachable from the source through one of their sets are returned, with their
        // category.
        return relationSimpleCategory.selectMany(dsConf,
                " left join aam_category acat on (at.categoryid=acat.id) " +
                        " join aam_tmpl_set ats on (at.id=ats.tmplid) " +
                        " join aam_tmpl_set_source atss on (atss.tmplsetid=ats.id) " +
                        " where atss.sourceid=:sourceId " + ORDER_BY,
                Map.of("sourceId", sourceId)
        );
    }

}
