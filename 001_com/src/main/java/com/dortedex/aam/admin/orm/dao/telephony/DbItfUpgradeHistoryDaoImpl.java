/*
 * Implements the upgrade history lookups with a shared DSConf and a single aliased Relation. The
 * raw SQL fragments in each query refer to that Relation's diuh alias.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.DbItfUpgradeHistory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfUpgradeHistoryDaoImpl implements DbItfUpgradeHistoryDao {
    private final DSConf dsConf;

    /**
     * The diuh alias must stay in step with the table alias written into the SQL strings below.
     */
    Relation<DbItfUpgradeHistory> relation
        = new Relation<>(DbItfUpgradeHistory.class)
        .withAlias("diuh");

    public DbItfUpgradeHistoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public DbItfUpgradeHistory getOne() {
        // Loads every row, newest timestamp first, and keeps only the first one. Returns null when
        // the table is empty.
        List<DbItfUpgradeHistory> upgradeHistoryList = relation.selectMany(dsConf, "order by diuh.\"timestamp\" desc");
        if (!upgradeHistoryList.isEmpty())
            return upgradeHistoryList.get(0);
        else return null;
    }

    @Override
    public void save(DbItfUpgradeHistory history) {
        relation.save(dsConf, history);
    }

    @Override
    public Optional<DbItfUpgradeHistory> findPreviousVersion(LocalDateTime time) {
        // The comparison is strict, so an entry whose timestamp equals time is excluded. Passing
        // the current entry's timestamp therefore yields the entry saved before it, or an empty
        // Optional if there is none.
        return relation.selectOneOpt(dsConf, "where :timestamp > diuh.\"timestamp\" order by diuh.\"timestamp\" desc limit 1",
            Map.of("timestamp", time));
    }
}
