/*
 * Reads, saves and deletes scheduler rows through the nnmapper `Relation` API, aliased "dis". Each
 * scheduler points at one target: `extid` holds the id and `type` says whether it is a single prop
 * source or a prop set. Most queries therefore filter on both columns, and zone lookups walk from
 * either target to an `aam_prop` row of zone type. The methods add raw SQL fragments, using the
 * aliases declared here, after the relation's base select and bind named parameters. The only
 * state is the injected `DSConf` and two static relations that all methods share.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;
import com.dortedex.aam.admin.db.model.base.AamZoneBase;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Holds no mutable state; each method builds its query only from constants and its arguments.
 */
@Component
public class DbItfSchedulersDaoImpl implements DbItfSchedulersDao {
    
    /**
     * Column and parameter names used both as field-map keys and as `:name` placeholders in the
     * SQL fragments below.
     */
    private static final String EXTID = "extid";
    private static final String ENDTYPE = "endtype";
    private static final String REPEATTYPE = "repeattype";
    private static final String START = "start";
    private static final String ZONE_ID = "zoneId";
    
    private final DSConf dsConf;
    /**
     * Plain scheduler relation; the SQL in this class refers to its table as `dis`, for example
     * `dis.extid`.
     */
    private static final Relation<DbItfSchedulers> RELATION = new Relation<>(DbItfSchedulers.class)
            .withNonInsertableNulls().withAlias("dis");
    
    /**
     * Only `getByTemplateOptOrZone` uses this relation. The aliases declared in these joins
     * (`aps`, `ads`, `ac`, `ap`, `apst`, `apss`, `apsc`, `adsc`, `acg`, `app`, `atb`, `at`) are
     * exactly the ones that method's SQL joins tables under. The source path and the set path each
     * carry their own prop, source and category aliases so both can sit in one row.
     */
    private static final Relation<DbItfSchedulers> RELATION_WITH_PROPS = new Relation<>(DbItfSchedulers.class)
            .withNonInsertableNulls().withAlias("dis")
            .withJoins(
                    //props for sources
                    new ToOnePrim<>(AamPropSource.class).withAlias("aps").withJoins(
                            new ToOnePrim<>(AamDevSource.class).withAlias("ads").withJoins(
                                    new ToOnePrim<>(AamCategory.class).withAlias("ac")
                            ),
                            new ToOnePrim<>(AamProp.class).withAlias("ap")
                    ),
                    
                    //and for group of source
                    new ToOnePrim<>(AamPropSet.class).withAlias("apst").withJoins(
                            new ToMany<>(AamPropSetSource.class).withAlias("apss").withJoins(
                                    new ToOnePrim<>(AamPropSource.class).withAlias("apsc").withJoins(
                                            new ToOnePrim<>(AamDevSource.class).withAlias("adsc").withJoins(
                                                    new ToOnePrim<>(AamCategory.class).withAlias("acg")
                                            ),
                                            new ToOnePrim<>(AamProp.class).withAlias("app")
                                    )
                            )
                    ),
                    
                    new ToOnePrim<>(AamTmplBind.class).withAlias("atb").withJoins(
                            new ToOnePrim<>(AamTmpl.class).withAlias("at")
                    ));
    
    /**
     * A single constructor on a Spring component, so Spring supplies `DSConf` through it.
     */
    public DbItfSchedulersDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }
    
    @Override
    public List<DbItfSchedulers> loadByPropSourceId(int aamPropSourceId) {
        // The `type` condition is needed because source ids and set ids share the `extid` column,
        // so the same number can name either kind of target.
        return RELATION.loadManyByFields(dsConf,
                Map.of(EXTID, aamPropSourceId, "type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
    }
    
    @Override
    public List<DbItfSchedulers> loadByPropSetId(int aamPropSetId) {
        return RELATION.loadManyByFields(dsConf,
                Map.of(EXTID, aamPropSetId, "type", DbitfESchedulerType.AAM_PROP_SET.getCode()));
    }
    
    @Override
    public List<DbItfSchedulers> loadByPropSetIds(List<Integer> aamPropSetIds) {
        return RELATION.selectMany(dsConf, "where type = :type and extid in (:aamPropSetIds)",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SET.getCode(), "aamPropSetIds", aamPropSetIds));
    }
    
    @Override
    public List<DbItfSchedulers> loadByPropSourceIds(List<Integer> aamPropSourceIds) {
        return RELATION.selectMany(dsConf, "where type = :type and extid in (:aamPropSourceIds)",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode(), "aamPropSourceIds", aamPropSourceIds));
    }
    
    @Override
    public List<DbItfSchedulers> loadByPropSourceIdsAndEventDate(List<Integer> aamPropSourceIds, LocalDateTime date) {
        // Keeps schedulers with at least one calendar row whose `starttime` is at or after `date`;
        // the calendar is reached through `disc.schedulerid`.
        return RELATION.selectMany(dsConf,
                "join db_itf_scheduler_calendar disc on disc.schedulerid = dis.id where dis.type = :type "
                        + " and dis.extid in (:aamPropSourceIds) and disc.starttime >= :date",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode(), "aamPropSourceIds", aamPropSourceIds,
                        "date", date));
    }
    
    @Override
    public List<DbItfSchedulers> loadByPropSetIdsAndEventDate(List<Integer> aamPropSetIds, LocalDateTime date) {
        return RELATION.selectMany(dsConf,
                "join db_itf_scheduler_calendar disc on disc.schedulerid = dis.id where dis.type = :type "
                        + " and dis.extid in (:aamPropSetIds) and disc.starttime >= :date",
                Map.of("type", DbitfESchedulerType.AAM_PROP_SET.getCode(), "aamPropSetIds", aamPropSetIds, "date",
                        date));
    }
    
    @Override
    public void save(DbItfSchedulers dbItfSchedulers) {
        RELATION.save(dsConf, dbItfSchedulers);
    }
    
    @Override
    public DbItfSchedulers load(int schedulerId) {
        return RELATION.loadOneById(dsConf, schedulerId);
    }
    
    @Override
    public List<DbItfSchedulers> loadByZonePeriodTmplcat(long zoneId, LocalDate start, LocalDate end,
            int categoryType) {
        // Inner joins to template bind, template and category drop schedulers that have no
        // template, and the category checked is the template's category. Left joins follow both
        // the source path and the set path, and the zone-typed prop test sits in the join
        // condition. The WHERE clause then accepts a zone match on either path, plus `startdate <=
        // end`.
        final String appendString = " join aam_tmpl_bind atb on atb.objectid = dis.id and atb.objecttype = "
                + NetspkEAamTmplBindType.SCHED.getCode() + " "
                
                + " join aam_tmpl at on at.id = atb.tmplid join aam_category ac on (at.categoryid = ac.id) "
                + " left join aam_prop_source aps on dis.extid=aps.id and dis.type="
                + DbitfESchedulerType.AAM_PROP_SOURCE.getCode() + " "
                + "left join aam_dev_source ads on ads.id=aps.sourceid  "
                + "left join aam_prop ap on aps.propid=ap.id and ap.objecttype = "
                + NetspkEAamPropType.ZONE.getCode() + " " + "left join aam_prop_set apst on dis.extid=apst.id and dis.type="
                + DbitfESchedulerType.AAM_PROP_SET.getCode() + " "
                + "left join aam_prop_set_source apss on apss.propsetid=apst.id  "
                + "left join aam_prop_source apsc on apsc.id=apss.propsourceid  "
                + "left join aam_prop app on app.id = apsc.propid and app.objecttype = "
                + NetspkEAamPropType.ZONE.getCode() + " "
                + "where (ap.objectid = :zoneId or app.objectid = :zoneId) and startdate <= :end " + "and ac.type = :categoryType ";
        
        // Filters shared by every case query below; each case merges them into its own map.
        Map<String, Object> parameters = Map.of(ZONE_ID, zoneId, "categoryType", categoryType, "end", end);
        
        List<DbItfSchedulers> result = new ArrayList<>();
        
        // `Map.of` results are immutable, so each case copies its keys into a `HashMap` before
        // adding the shared ones; the key sets never overlap.
        Map<String, Object> parameters1 =
                new HashMap<>(Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.NONE.getCode()));
        parameters1.putAll(parameters);
        // One-off schedulers: kept when `startdate` lies between `start` and `end`.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  and startdate >= :start ", parameters1));
        
        Map<String, Object> parameters2 = new HashMap<>(Map.of(ENDTYPE, DbitfESchedulerEndType.NO_END.getCode()));
        parameters2.putAll(parameters);
        // Endless schedulers: any that begin by `end` are kept, with no lower bound.
        result.addAll(RELATION.selectMany(dsConf, appendString + " and endtype = :endtype ", parameters2));
        
        Map<String, Object> parameters3 =
                new HashMap<>(Map.of(START, start, ENDTYPE, DbitfESchedulerEndType.END_BY_DATE.getCode()));
        parameters3.putAll(parameters);
        // End-by-date schedulers overlap the window when their `enddate` is on or after `start`.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and endtype = :endtype  and enddate >= :start ", parameters3));
        
        Map<String, Object> parameters4 = new HashMap<>(Map.of(START, start, ENDTYPE,
                DbitfESchedulerEndType.END_BY_OCCURENCIES.getCode(),
                REPEATTYPE, DbitfESchedulerRepeatType.WEEKLY.getCode()));
        parameters4.putAll(parameters);
        // Weekly with an occurrence count: the last run is estimated as `startdate` plus 7 days
        // per occurrence. For example, 4 occurrences reach `startdate` + 28 days, and the
        // scheduler is kept if that is not before `start`.
        result.addAll(RELATION.selectMany(dsConf, appendString + " and endtype = :endtype "
                + " and repeattype = :repeattype  and startdate + interval '7' day * endoccurencies >= :start ",
                parameters4));
        
        Map<String, Object> parameters5 = new HashMap<>(
                Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY.getCode()));
        parameters5.putAll(parameters);
        // Every-X-days: the estimated span is `dayilyrecure` × `endoccurencies` days. For example,
        // every 2 days for 5 occurrences gives `startdate` + 10 days.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  "
                        + "and startdate + interval '1' day * dayilyrecure * endoccurencies >= :start ",
                parameters5));
        
        Map<String, Object> parameters6 = new HashMap<>(
                Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.MONTHLY_SPECIFIC.getCode()));
        parameters6.putAll(parameters);
        // 31 days per occurrence, at least as long as any month, so the estimate never ends before
        // the real last run.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  "
                        + "and startdate + interval '31' day * endoccurencies >= :start ",
                parameters6));
        
        Map<String, Object> parameters7 = new HashMap<>(
                Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.MONTHLY_WEEKDAY.getCode()));
        parameters7.putAll(parameters);
        // Like the monthly-specific case but scaled by `monthlyrecure`. For example, every 2
        // months for 3 occurrences gives 31 × 3 × 2 = 186 days.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  "
                        + "and startdate + interval '31' day * endoccurencies * monthlyrecure >= :start ",
                parameters7));
        
        Map<String, Object> parameters8 = new HashMap<>(
                Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.YEARLY_SPECIFIC.getCode()));
        parameters8.putAll(parameters);
        // 366 days per occurrence, at least as long as any year.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  "
                        + "and startdate + interval '366' day * endoccurencies >= :start ",
                parameters8));
        
        Map<String, Object> parameters9 = new HashMap<>(
                Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.YEARLY_WEEKDAY.getCode()));
        parameters9.putAll(parameters);
        // Yearly-weekday span also scaled by `yearlyrecure`, the step in years between runs.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  "
                        + "and startdate + interval '366' day * endoccurencies * yearlyrecure >= :start ",
                parameters9));
        
        // Working days: 7 days for every 5 occurrences, and 3 more for a start on a weekend and
        // the rounding, so skipped weekends never put the real end past the estimate.
        Map<String, Object> parameters10 = new HashMap<>(
                Map.of(START, start, REPEATTYPE, DbitfESchedulerRepeatType.DAILY_WORKING_DAYS.getCode()));
        parameters10.putAll(parameters);
        // Example: 20 occurrences give 20 × 7 / 5 + 3 = 31 days after `startdate`.
        result.addAll(RELATION.selectMany(dsConf,
                appendString + " and repeattype = :repeattype  "
                        + "and startdate + interval '1' day * (endoccurencies * 7 / 5 + 3) >= :start ",
                parameters10));
        // Rows from the ten case queries in the order they ran.
        return result;
    }
    
    @Override
    public List<DbItfSchedulers> load() {
        return RELATION.loadManyAll(dsConf);
    }
    
    @Override
    public void delete(Integer schedulerId) {
        new Relation<>(DbItfSchedulers.class).deleteOneById(dsConf, schedulerId);
    }
    
    @Override
    public boolean hasActiveEvent(Integer schedulerid) {
        // A fresh relation over the calendar table with alias `disc`, used only for this count.
        Relation<DbItfSchedulerCalendar> calRelation = new Relation<>(DbItfSchedulerCalendar.class)
                .withAlias("disc");
        // Counts calendar rows of the scheduler not flagged deleted. Their times are not checked,
        // so a past entry still counts as active.
        long count = calRelation.selectCount(dsConf,
                new SimpleQuery("where disc.schedulerid=:schedulerid and disc.deleted=false", Map.of("schedulerid", schedulerid)));
        return count > 0;
    }
    
    @Override
    public void deleteByPropSourceId(Integer aamPropSourceId) {
        // Removes only source-type schedulers for this id; set-type schedulers whose `extid` has
        // the same number stay.
        RELATION.deleteManyByFields(dsConf,
                Map.of(EXTID, aamPropSourceId, "type", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
    }
    
    @Override
    public Integer getZoneId(Integer schedulerId) {
        // Starts from zones (`az`) and joins the one scheduler. Each left join matches only when
        // `dis.type` fits, so just one of `apss.propid` and `aps.propid` is set. The inner join on
        // `aam_prop` then keeps a zone only if that prop is zone-typed and points at it.
        final Optional<AamZone> aamZoneOptional =
                new Relation<>(AamZone.class).withAlias("az").selectOneOpt(dsConf,
                        "join db_itf_schedulers dis on dis.id = :schedulerId\n"
                                + "left join aam_prop_source apss on apss.id = dis.extid and dis.type = :sourceType\n"
                                + "left join aam_prop_set aps on aps.id = dis.extid and dis.type = :setType\n"
                                + "join aam_prop ap on ap.objecttype = :propType and ap.objectid = az.id and (ap.id = apss.propid " +
                                "or ap.id = aps.propid)",
                        Map.of("schedulerId", schedulerId,
                                "sourceType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode(),
                                "setType", DbitfESchedulerType.AAM_PROP_SET.getCode(),
                                "propType", NetspkEAamPropType.ZONE.getCode()));
        
        // Zone id, or null when no zone is linked through the scheduler's target.
        return aamZoneOptional.map(AamZoneBase::getId).orElse(null);
    }
    
    @Override
    public Integer getSourceId(Integer schedulerId, DbitfESchedulerType type) {
        // Starts from dev sources (`ads`) and their prop sources. For a source scheduler,
        // `dis.extid` is the prop source id. For a set scheduler, the path goes through the
        // set-source link to the set id.
        String appendSql ="left join aam_prop_source p_src on p_src.sourceid = ads.id ";
        
        if (type == DbitfESchedulerType.AAM_PROP_SOURCE){
            appendSql +=   "left join db_itf_schedulers dis on p_src.id = dis.extid and dis.type = :type\n";
        } else if (type == DbitfESchedulerType.AAM_PROP_SET){
            appendSql +=    "left join aam_prop_set_source p_set_src on p_set_src.propsourceid = p_src.id\n" +
                            "left join db_itf_schedulers dis on p_set_src.propsetid = dis.extid and dis.type = :type\n";
        }
        
        // Filtering on `dis.id` drops every source row not linked to this scheduler, so the left
        // joins act as inner joins here.
        appendSql +=   " where dis.id = :schedulerId";
        
        final Optional<AamDevSource> aamDevSourceOptional =
                new Relation<>(AamDevSource.class).withAlias("ads").selectOneOpt(dsConf,
                        appendSql,
                        Map.of("schedulerId", schedulerId, "type", type.getCode()));
        
        // Source id, or null when no row matched.
        return aamDevSourceOptional.map(AamDevSourceBase::getId).orElse(null);
    }
    
    @Override
    public List<DbItfSchedulers> listByIds(Set<Integer> ids) {
        return RELATION.selectMany(dsConf, " where dis.id in (:ids)", Map.of("ids", ids));
    }
    
    @Override
    public List<DbItfSchedulers> getByTemplateAndZone(Long templateId, Long zoneId) {
        // Template joins are left joins here, so schedulers without a template can match. A null
        // `templateId` or `zoneId` drops that filter.
        return getByTemplateOptOrZone(null, templateId, zoneId, false);
    }
    
    /**
     * Builds one query from optional filters. Template joins are inner when `mustHaveTemplate` is
     * set and left otherwise. Rows are kept only if the prop on the source path or on the set path
     * is zone-typed and the scheduler is enabled. Each non-null argument then adds its own
     * condition and parameter. Example: `getByZoneIdWithTemplate(5)` gives inner template joins
     * plus `ap.objectid = 5 or app.objectid = 5`, with no template or id filter.
     */
    private List<DbItfSchedulers> getByTemplateOptOrZone(List<Long> schedulerIds, Long templateId, Long zoneId, boolean mustHaveTemplate) {
        // A `HashMap`, because entries are added only for the filters present, and `Map.of`
        // rejects null values.
        Map<String, Object> params = new HashMap<>();
        
        String appendSql = "";
        
        if (mustHaveTemplate) {
            appendSql += " join aam_tmpl_bind atb on atb.objectid = dis.id and atb.objecttype = "
                    + NetspkEAamTmplBindType.SCHED.getCode() + " ";
            appendSql += " join aam_tmpl at on at.id = atb.tmplid";
        } else {
            appendSql += " left join aam_tmpl_bind atb on atb.objectid = dis.id and atb.objecttype = "
                    + NetspkEAamTmplBindType.SCHED.getCode() + " ";
            appendSql += " left join aam_tmpl at on at.id = atb.tmplid";
        }
        
        // Unlike the other zone queries, the `aam_prop` joins here carry no `objecttype`
        // condition; the zone-type test is in the WHERE clause instead.
        appendSql += " left join aam_prop_source aps on dis.extid=aps.id and dis.type="
                + DbitfESchedulerType.AAM_PROP_SOURCE.getCode() + " "
                + "left join aam_dev_source ads on ads.id=aps.sourceid " +

                " left join aam_category ac on (ads.categoryid = ac.id) " +

                "left join aam_prop ap on aps.propid=ap.id " +

                "left join aam_prop_set apst on dis.extid=apst.id and dis.type="
                + DbitfESchedulerType.AAM_PROP_SET.getCode() + " "
                + "left join aam_prop_set_source apss on apss.propsetid=apst.id " +

                " left join aam_prop_source apsc on apsc.id=apss.propsourceid " +

                "left join aam_prop app on app.id = apsc.propid " +

                "left join aam_dev_source adsc on adsc.id=apsc.sourceid " +

                " left join aam_category acg on (adsc.categoryid = acg.id) " +

                " where (ap.objecttype = " + NetspkEAamPropType.ZONE.getCode() +
                " or app.objecttype = " + NetspkEAamPropType.ZONE.getCode() + ") " +

                " and dis.enable = true ";
        
        if (zoneId != null) {
            appendSql += " and (ap.objectid = :zoneId or app.objectid = :zoneId)";
            params.put("zoneId", zoneId);
        }
        
        if (templateId != null) {
            appendSql += " and atb.tmplid = :templateId";
            params.put("templateId", templateId);
        }
        
        // A null or empty id list adds no id filter, so every other match is returned rather than
        // none.
        if (schedulerIds != null && !schedulerIds.isEmpty()) {
            appendSql += " and dis.id in (:schedulerIds)";
            params.put("schedulerIds", schedulerIds);
        }
        
        // Loaded through `RELATION_WITH_PROPS`, whose declared joins match the aliases joined
        // above.
        return RELATION_WITH_PROPS.selectMany(dsConf, appendSql, params);
    }
    
    @Override
    public List<DbItfSchedulers> getByZoneIdWithTemplate(Long zoneId) {
        return getByTemplateOptOrZone(null, null, zoneId, true);
    }

    @Override
    public Optional<DbItfSchedulers> findById(Integer id) {
        // A new relation without an alias, so the fragment uses the bare column `id`. The result
        // is empty when no row matches.
        Relation<DbItfSchedulers> relation = new Relation<>(DbItfSchedulers.class);
        return relation.selectOneOpt(dsConf, " where id = :id", Map.of("id", id));
    }
    
    @Override
    public List<DbItfSchedulers> getWithTemplateByIds(List<Long> schedulerIds) {
        return getByTemplateOptOrZone(schedulerIds, null, null, true);
    }
    
    @Override
    public List<DbItfSchedulers> getByExceptionGroup(Long exceptionGroupId) {
    
        // A null `exceptionGroupId` makes `Map.of` throw `NullPointerException` before the query
        // runs.
        return RELATION.selectMany(dsConf, " where exceptiongroupid = :exceptiongroupid", Map.of("exceptiongroupid", exceptionGroupId));
    }
    
    @Override
    public List<DbItfSchedulers> loadByZoneAndSources(Integer zoneId, List<Integer> sourceIds) {
        // Keeps schedulers in the given zone whose source is in `sourceIds`. For a set, one member
        // source in the list is enough. The zone-type test is in the prop join conditions, so a
        // prop of another type leaves `ap` or `app` null and fails the zone check.
        return RELATION.selectMany(dsConf,
                //props for sources
                " left join aam_prop_source aps on dis.extid=aps.id and dis.type="
                        + DbitfESchedulerType.AAM_PROP_SOURCE.getCode() + " "
                        + "left join aam_dev_source ads on ads.id=aps.sourceid  "
                        + "left join aam_prop ap on aps.propid=ap.id and ap.objecttype = "
                        + NetspkEAamPropType.ZONE.getCode() + " " +
                        //and for group of sources
                        "left join aam_prop_set apst on dis.extid=apst.id and dis.type="
                        + DbitfESchedulerType.AAM_PROP_SET.getCode() + " "
                        + "left join aam_prop_set_source apss on apss.propsetid=apst.id  "
                        + "left join aam_prop_source apsc on apsc.id=apss.propsourceid  "
                        + "left join aam_prop app on app.id = apsc.propid and app.objecttype = "
                        + NetspkEAamPropType.ZONE.getCode() + " "
                        + "where (ap.objectid = :zoneId or app.objectid = :zoneId) and (aps.sourceid in (:sourceIds)" +
                        " or apsc.sourceid in (:sourceIds))",
                
                Map.of("zoneId", zoneId,
                        "sourceIds", sourceIds));
    }
    
}
