/*
 * Declares data access for announcement items: insert, update, list all, and list the items of one
 * announcement.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPgAnnItem;

import java.util.List;

/**
 * Items of paging announcements: a file to play or a tone, in sequence order.
 */
public interface AamPgAnnItemDao {
    /**
     * Inserts the item; its generated id is set on the object.
     */
    void create(AamPgAnnItem aamPgAnnItem);

    /**
     * Writes through a different relation from the one create uses.
     */
    void update(AamPgAnnItem aamPgAnnItem);

    List<AamPgAnnItem> getAll();

    /**
     * Items of the announcement in sequence order.
     */
    List<AamPgAnnItem> getByAnnId(Integer annId);
}
