/*
 * Declares data access for maintenance command rows: insert a command, look one up by id, list
 * every command, and delete one by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamMaintenance;

import java.util.List;

/**
 * Maintenance command rows that the engine picks up and answers by changing their state.
 */
public interface AamMaintenanceDao {
    /**
     * Inserts the command; its generated id is set on the object.
     */
    void create(AamMaintenance aamMaintenance);

    /**
     * Null when no command has this id.
     */
    AamMaintenance getById(Integer id);

    List<AamMaintenance> getAll();

    void delete(Integer id);
}
