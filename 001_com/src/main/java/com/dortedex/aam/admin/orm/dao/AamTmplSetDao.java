/*
 * Contract for template sets. create returns the stored set, and findById takes an Integer id and
 * returns an Optional.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmplSet;

import java.util.List;
import java.util.Optional;

public interface AamTmplSetDao {

    AamTmplSet create(AamTmplSet aamTmplSet);

    AamTmplSet getOne(Long tmplSetId);

    List<AamTmplSet> getAll();

    void update(AamTmplSet aamTmplSet);

    void delete(long templateSetId);

    Optional<AamTmplSet> findById(Integer id);

}
