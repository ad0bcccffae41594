/*
 * Contract for the links between template sets and sources: save one, delete one by id, and list
 * the links of one source.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmplSetSource;

import java.util.List;

public interface AamTmplSetSourceDao {

    void save(AamTmplSetSource aamTmplSetSource);

    void delete(long id);

    List<AamTmplSetSource> getBySourceId(Integer id);
}
