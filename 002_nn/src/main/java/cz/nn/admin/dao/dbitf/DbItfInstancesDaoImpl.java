/*
 * Reads server nodes through one aliased mapper relation. getAll and getById use it directly,
 * while getActiveInstance narrows the same relation by joining the active-instances table.
 */
package cz.nn.admin.dao.dbitf;

import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Server nodes read through the mapper; the active node is the one listed in
 * db_itf_active_instances.
 */
@Component
@RequiredArgsConstructor
public class DbItfInstancesDaoImpl implements DbItfInstancesDao {

    private final DSConf dsConf;

    /**
     * The alias dii is referenced in the join SQL of getActiveInstance.
     */
    private final Relation<DbItfInstances> relation = new Relation<>(DbItfInstances.class).withAlias("dii");

    @Override
    public List<DbItfInstances> getAll() {
        return relation.selectMany(dsConf, "order by dii.id");
    }

    @Override
    public DbItfInstances getById(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public Optional<DbItfInstances> getActiveInstance() {
        // The inner join keeps only nodes that have an active-instances row, and sorting by
        // lastactivity descending puts the newest first for findFirst. An empty active table gives
        // an empty Optional rather than an exception.
        return relation.selectMany(dsConf, "join db_itf_active_instances dai on dai.id = dii.id order by dai.lastactivity desc")
                .stream()
                .findFirst();
    }
}
