/*
 * Contract for template bindings. The template-and-scheduler and scheduler-only lookups return the
 * entity or null, while the id lookup returns an Optional.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmplBind;

import java.util.Optional;

public interface AamTmplBindDao {

    void save(AamTmplBind aamTmplBind);

    AamTmplBind getByTemplateAndScheduler(Long templateId, Integer schedulerId);

    AamTmplBind getByScheduler(Integer schedulerId);

    Optional<AamTmplBind> getById(Long bindId);

    void delete(Long id);

}
