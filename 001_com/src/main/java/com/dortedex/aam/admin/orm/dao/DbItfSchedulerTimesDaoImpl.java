/*
 * Implements scheduler times on one Relation aliased dst over the shared DSConf; both the read and
 * the bulk delete select rows by the schedulerid column.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DbItfSchedulerTimesDaoImpl implements DbItfSchedulerTimesDao {

    private final DSConf dsConf;

    private final Relation<DbItfSchedulerTimes> relation = new Relation<>(DbItfSchedulerTimes.class).withAlias("dst")
            .withNonInsertableNulls();

    public DbItfSchedulerTimesDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<DbItfSchedulerTimes> loadBySchedId(Integer schedulerId) {
        return relation.selectMany(dsConf, "where dst.schedulerid = :schedulerid order by dst.id",
                Map.of("schedulerid", schedulerId));
    }

    @Override
    public void save(DbItfSchedulerTimes dbItfSchedulerTimes) {
        relation.save(dsConf, dbItfSchedulerTimes);
    }

    @Override
    public void deleteBySchedulerId(Integer schedulerId) {
        // Deletes every row of the scheduler in one call; to replace a set, call this before
        // saving the new rows, or the old ones remain.
        relation.deleteManyByFields(dsConf, Map.of("schedulerid", schedulerId));
    }
}
