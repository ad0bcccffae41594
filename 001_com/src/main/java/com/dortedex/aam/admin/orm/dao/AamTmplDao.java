/*
 * Contract for templates. Long ids are used by getById and Integer ids by findById and listByIds.
 * The "Simple" lookups return templates with only their category attached.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmpl;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface AamTmplDao {

    void save(AamTmpl aamTmpl);

    AamTmpl getById(Long id);

    List<AamTmpl> getAll();

    void delete(AamTmpl aamTmpl);

    AamTmpl getBySchedulerId(Integer schedulerId);

    Optional<AamTmpl> findById(Integer id);

    List<AamTmpl> listByIds(Set<Integer> ids);

    AamTmpl getSimpleBySetId(Long templateSetId);

    List<AamTmpl> getSimpleBySourceId(Long sourceId);

}
