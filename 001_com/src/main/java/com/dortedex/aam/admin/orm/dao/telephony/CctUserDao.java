/*
 * Call control user persistence: load by id, save, and delete by id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctUsers;

/**
 * Call control users (an internal number with its properties).
 */
public interface CctUserDao {
    /**
     * Null when no user has this id.
     */
    CctUsers loadById(Integer id);

    void saveCctUser(CctUsers cctUsers);

    void delete(Integer id);
}
