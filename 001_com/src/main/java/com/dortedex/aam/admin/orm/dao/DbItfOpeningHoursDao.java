package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;

import java.util.Optional;

/**
 * Opening hours of site and zone props, each with one item per group of week days.
 */
public interface DbItfOpeningHoursDao {
    /**
     * The opening hours owned by the prop (type AAM_PROP, extid the prop id) with their items.
     */
    Optional<DbItfOpeningHours> getForProp(Integer propId);

    /**
     * Saves the opening hours and then each of its items, bound to it.
     */
    void save(DbItfOpeningHours dbItfOpeningHours);

    /**
     * Deletes the opening hours together with its items.
     */
    void delete(DbItfOpeningHours dbItfOpeningHours);
}
