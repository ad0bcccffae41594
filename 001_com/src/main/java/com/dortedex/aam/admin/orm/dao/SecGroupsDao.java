package com.dortedex.aam.admin.orm.dao;

import cz.nn.common.spring.web.security.model.sub.SecGroups;

import java.util.Optional;

/**
 * Security groups.
 */
public interface SecGroupsDao {
    /**
     * Empty when no group has this id.
     */
    Optional<SecGroups> find(Integer id);

    /**
     * Saves the group; a new one gets its generated id set.
     */
    void save(SecGroups secGroups);
}
