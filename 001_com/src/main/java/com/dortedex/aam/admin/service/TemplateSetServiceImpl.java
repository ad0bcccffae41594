/*
 * Exposes template-set operations and passes create, single read, update and delete, flags
 * included, to the intermediate set service, adding only transaction boundaries. The list read is
 * the exception: it loads every stored set through the DAO itself and converts each one with the
 * intermediate service.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.service.intermediate.TemplateSetIntermediateService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactions are read-only by default; the three writing methods each declare a writable
 * transaction.
 */
@Slf4j
@Service
@AllArgsConstructor
@Transactional(readOnly = true)
public class TemplateSetServiceImpl implements TemplateSetService {

    private final AamTmplSetDao aamTmplSetDao;
    private final TemplateSetIntermediateService templateSetIntermediateService;

    @Transactional
    @Override
    public TemplateSetJson createTemplateSet(TemplateSetJson templateSetJson, Boolean reschedule, Boolean keepExceptions) {
        return templateSetIntermediateService.createTemplateSet(templateSetJson, reschedule, keepExceptions);
    }

    @Override
    public TemplateSetJson getTemplateSet(Long templateSetId) {
        return templateSetIntermediateService.getTemplateSet(templateSetId);
    }

    @Override
    public List<TemplateSetJson> getTemplateSets() {
        // Loads all sets with no filter, so the result covers the sets of every template.
        List<AamTmplSet> aamTmplSets = aamTmplSetDao.getAll();
        //Do not use parallelStream
        return aamTmplSets.stream().map(templateSetIntermediateService::convertToTemplateSetJson).toList();
    }

    @Override
    @Transactional
    public TemplateSetJson updateTemplateSet(final long templateSetId, TemplateSetJson templateSetJson, Boolean reschedule, Boolean keepExceptions) {
        return templateSetIntermediateService.updateTemplateSet(templateSetId, templateSetJson, reschedule, keepExceptions);
    }

    @Override
    @Transactional
    public void deleteTemplateSet(final long templateSetId, final Boolean reschedule, final Boolean keepExceptions) {
        templateSetIntermediateService.deleteTemplateSet(templateSetId, reschedule, keepExceptions);
    }
}
