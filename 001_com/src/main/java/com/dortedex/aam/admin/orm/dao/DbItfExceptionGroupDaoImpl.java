/*
 * Implements exception-group storage with one Relation aliased "dieg", and every hand-written join
 * and where clause refers to that alias. Lookups go through selectMany or selectOneOpt with named
 * parameters, while saving and deleting by id use the Relation directly.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfExceptionGroup;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfExceptionGroupDaoImpl implements DbItfExceptionGroupDao {
    private final DSConf dsConf;

    private final Relation<DbItfExceptionGroup> relation = new Relation<DbItfExceptionGroup>(DbItfExceptionGroup.class)
            .withAlias("dieg");

    public DbItfExceptionGroupDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(DbItfExceptionGroup dbItfExceptionGroup) {
        this.relation.save(dsConf, dbItfExceptionGroup);
    }

    @Override
    public List<DbItfExceptionGroup> getBySchedulerAndZone(Integer id, Long zoneId) {
        // A group reaches a scheduler through db_itf_schedulers.exceptiongroupid. The scheduler's
        // extid points either at a prop source or at a prop set, depending on dis.type, so both
        // branches are left-joined with the type code in the join condition. The where clause
        // accepts the zone from either branch: ap.objectid for a direct prop source, or
        // app.objectid for props reached through the set's sources. The type codes are
        // concatenated into the SQL text, not bound. Map.of throws on a null id or zoneId.
        return relation.selectMany(dsConf, " join db_itf_schedulers dis on dis.exceptiongroupid = dieg.id "
                + " left join aam_prop_source aps on dis.extid=aps.id and dis.type=" + DbitfESchedulerType.AAM_PROP_SOURCE.getCode()
                + " left join aam_dev_source ads on ads.id=aps.sourceid "
                + " left join aam_category ac on (ads.categoryid = ac.id) "
                + " left join aam_prop ap on aps.propid=ap.id "
                + " left join aam_prop_set apst on dis.extid=apst.id and dis.type=" + DbitfESchedulerType.AAM_PROP_SET.getCode()
                + " left join aam_prop_set_source apss on apss.propsetid=apst.id "
                + " left join aam_prop_source apsc on apsc.id=apss.propsourceid "
                + " left join aam_prop app on app.id = apsc.propid"
                + " where dis.id = :schedulerId and (ap.objectid = :zoneId or app.objectid = :zoneId)", Map.of("schedulerId", id, "zoneId", zoneId));
    }

    @Override
    public void delete(Long id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public Optional<DbItfExceptionGroup> getByIdOpt(Long id) {
        return relation.selectOneOpt(this.dsConf, " where dieg.id = :id", Map.of("id", id));
    }

    @Override
    public List<DbItfExceptionGroup> findEmptyByIdList(List<Long> exceptionGroupIds) {
        // The not-exists subquery keeps only groups without any db_itf_exception_item row. For ids
        // [1, 2] where only group 2 has items, the result is group 1 alone.
        return relation.selectMany(dsConf, " where dieg.id in (:exceptionGroupIds) " +
                        " and not exists (select 1 from db_itf_exception_item diei where diei.exceptiongroupid = dieg.id) ",
                Map.of("exceptionGroupIds", exceptionGroupIds));
    }
}
