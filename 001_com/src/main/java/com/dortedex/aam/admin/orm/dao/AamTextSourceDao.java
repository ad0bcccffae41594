/*
 * Declares saving and deleting of AamTextSource records by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTextSource;

public interface AamTextSourceDao {

    void save(AamTextSource aamTextSource);

    void delete(Long id);
}
