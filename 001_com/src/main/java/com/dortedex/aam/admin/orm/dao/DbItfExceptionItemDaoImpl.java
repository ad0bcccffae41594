/*
 * Implements exception-item storage with one Relation aliased "dei". Dates are matched through
 * separate day, month and year columns, not a single date column. The zone/template query reuses
 * the scheduler-to-prop join pattern of the exception-group lookup and adds a template binding.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfExceptionItem;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfExceptionItemDaoImpl implements DbItfExceptionItemDao {
    private final DSConf dsConf;

    private final Relation<DbItfExceptionItem> relation = new Relation<DbItfExceptionItem>(DbItfExceptionItem.class)
            .withAlias("dei");

    public DbItfExceptionItemDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(DbItfExceptionItem dbItfExceptionExceptionItem) {
        this.relation.save(dsConf, dbItfExceptionExceptionItem);
    }

    @Override
    public Optional<DbItfExceptionItem> getByExceptionGroupIdAndDate(Long id, LocalDate date) {
        // The LocalDate is split into day of month, month number (1 to 12) and year, and a row
        // must equal all three. A null date throws NullPointerException at getDayOfMonth before
        // the query runs.
        return relation.selectOneOpt(dsConf, " where dei.exceptionGroupId = :exceptionGroupId "
                        + "and dei.day = :day and dei.month = :month and dei.year = :year "
                , Map.of(
                        "exceptionGroupId", id,
                        "day", date.getDayOfMonth(),
                        "month", date.getMonth().getValue(),
                        "year", date.getYear()
                ));
    }

    @Override
    public void delete(Long id) {
        this.relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<DbItfExceptionItem> getByZoneIdAndTemplateId(long zoneId, long templateId) {
        // Items reach a scheduler through their group. The scheduler's extid leads to a prop
        // source or a prop set depending on dis.type. Unlike the group query, both prop joins also
        // require objecttype ZONE, so only zone props can match :zoneId. The template is found
        // through aam_tmpl_bind rows with objecttype SCHED and objectid equal to the scheduler id.
        // Because the where clause requires at.id = :templateId, schedulers without a matching
        // binding drop out even though that join is a left join.
        return relation.selectMany(dsConf, " join db_itf_exception_group deg on deg.id = dei.exceptiongroupid " +
                " join db_itf_schedulers dis on dis.exceptiongroupid = deg.id " +
                " left join aam_prop_source aps on dis.extid=aps.id and dis.type=" + DbitfESchedulerType.AAM_PROP_SOURCE.getCode() +
                " left join aam_dev_source ads on ads.id=aps.sourceid " +
                " left join aam_prop ap on aps.propid=ap.id and ap.objecttype = " + NetspkEAamPropType.ZONE.getCode() +

                " left join aam_prop_set apst on dis.extid=apst.id and dis.type=" + DbitfESchedulerType.AAM_PROP_SET.getCode() +
                " left join aam_prop_set_source apss on apss.propsetid=apst.id " +
                " left join aam_prop_source apsc on apsc.id=apss.propsourceid " +
                " left join aam_prop app on app.id = apsc.propid and app.objecttype = " + NetspkEAamPropType.ZONE.getCode() +

                " left join aam_tmpl_bind atb on atb.objectid = dis.id and atb.objecttype = " + NetspkEAamTmplBindType.SCHED.getCode() +
                " left join aam_tmpl at on at.id = atb.tmplid" +

                " where (ap.objectid = :zoneId or app.objectid = :zoneId) and at.id = :templateId", Map.of("zoneId", zoneId, "templateId", templateId));
    }
}
