package cz.nn.admin.dao.dbitf;

import cz.nn.admin.model.sub.DbItfInstances;

import java.util.List;
import java.util.Optional;

/**
 * Server nodes (instances).
 */
public interface DbItfInstancesDao {

    /**
     * All nodes, ordered by id.
     */
    List<DbItfInstances> getAll();

    /**
     * Throws NoRecordException when no node has this id.
     */
    DbItfInstances getById(Integer id);

    /**
     * The node listed in db_itf_active_instances, the most recently active one if there are more.
     */
    Optional<DbItfInstances> getActiveInstance();
}
