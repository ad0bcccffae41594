/*
 * Manages templates and their template sets: create, read, full update, partial patch, duplicate
 * and delete work on the stored template and hand each set to the intermediate set service.
 * Scheduling, unscheduling, rescheduling and day exceptions go straight to the schedule service.
 * Every method that returns a template reloads it by id and converts it with a DAO composite from
 * the schedule service. Set changes are matched by id: stored sets missing from the request are
 * deleted, new or unknown ones are created, and changed ones are updated.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.TemplatePatchJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.service.intermediate.TemplateSetIntermediateService;
import com.dortedex.aam.admin.util.TemplateUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplType;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
@Transactional(readOnly = true)
public class TemplateServiceImpl implements TemplateService {

    private final AamTmplDao aamTmplDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamSiteDao aamSiteDao;
    private final TemplateSetIntermediateService templateSetIntermediateService;
    /**
     * Besides scheduling, this supplies the DAO composite that each conversion to TemplateJson
     * needs.
     */
    private final TemplateScheduleService templateScheduleService;

    @Transactional
    @Override
    public TemplateJson createTemplate(TemplateJson templateJson) {
        return createTemplateInternal(templateJson);
    }

    /**
     * Saves the template first so it has an id, then stamps that id on each incoming set before
     * creating it; a null set list creates only the bare template.
     */
    private TemplateJson createTemplateInternal(TemplateJson templateJson) {
        AamTmpl aamTmpl = convertToAamTmpl(templateJson);
        aamTmplDao.save(aamTmpl);
        if (templateJson.getTemplateSets() != null) {
            // A copy is needed because aamTmpl is reassigned below, and the lambda may capture
            // only an effectively final variable.
            AamTmpl finalAamTmpl = aamTmpl;
            templateJson.getTemplateSets().forEach(templateSetJson -> templateSetJson.setTemplateId(finalAamTmpl.getId()));
            templateJson.getTemplateSets().forEach(templateSetIntermediateService::createTemplateSet);
        }
        // Reloads by id so the returned JSON is built from the stored template after its sets were
        // created.
        aamTmpl = aamTmplDao.getById(aamTmpl.getId());
        return TemplateUtil.convertToTemplateJson(aamTmpl, templateScheduleService.createTemplateDaosComposite());
    }

    @Override
    public TemplateJson getTemplate(long templateId) {
        AamTmpl aamTmplSet = aamTmplDao.getById(templateId);
        return TemplateUtil.convertToTemplateJson(aamTmplSet, templateScheduleService.createTemplateDaosComposite());
    }

    @Override
    public List<TemplateJson> getTemplates() {
        List<AamTmpl> aamTmpls = aamTmplDao.getAll();
        //Do not use parallelStream
        return aamTmpls.stream().map(aamTmpl -> TemplateUtil.convertToTemplateJson(aamTmpl, templateScheduleService.createTemplateDaosComposite())).toList();
    }

    @Transactional
    @Override
    public TemplateJson updateTemplate(final long templateId, TemplateJson templateJson) {
        // A null set list becomes an empty one, which makes updateTemplateSets delete every stored
        // set of the template.
        if (templateJson.getTemplateSets() == null) {
            templateJson.setTemplateSets(new ArrayList<>());
        }
        AamTmpl aamTmpl = aamTmplDao.getById(templateId);
        if (aamTmpl.getAamTmplSets() == null) {
            aamTmpl.setAamTmplSets(new ArrayList<>());
        }
        // Only the name is copied from the request; type, category and site stay as stored.
        aamTmpl.setName(templateJson.getName());
        updateTemplateSets(templateJson.getTemplateSets(), aamTmpl);
        aamTmplDao.save(aamTmpl);
        aamTmpl = aamTmplDao.getById(aamTmpl.getId());
        return TemplateUtil.convertToTemplateJson(aamTmpl, templateScheduleService.createTemplateDaosComposite());
    }

    @Transactional
    @Override
    public void deleteTemplate(long templateId) {
        deleteTemplateInternal(templateId);
    }

    /**
     * Deletes each set through the intermediate service before removing the template itself.
     */
    private void deleteTemplateInternal(long templateId) {
        AamTmpl aamTmpl = aamTmplDao.getById(templateId);
        if (aamTmpl.getAamTmplSets() != null) {
            aamTmpl.getAamTmplSets().forEach(aamTmplSet -> templateSetIntermediateService.deleteTemplateSet(aamTmplSet.getId()));
        }
        aamTmplDao.delete(aamTmpl);
    }

    @Transactional
    @Override
    public void scheduleTemplate(final long templateId, final long zoneId, final PeriodSchedulerJson periodSchedulerJson) {
        templateScheduleService.scheduleTemplateInternal(templateId, zoneId, periodSchedulerJson, true);
    }

    @Override
    @Transactional
    public void deleteUnscheduleTemplate(final long templateId) {
        // Unscheduling runs before deletion and gives no zone or period.
        templateScheduleService.unscheduleTemplateInternal(templateId, null, null);
        deleteTemplateInternal(templateId);
    }

    @Override
    @Transactional
    public void unscheduleTemplate(final Long templateId, final Long zoneId, final PeriodSchedulerJson periodSchedulerJson) {
        templateScheduleService.unscheduleTemplateInternal(templateId, zoneId, periodSchedulerJson);
    }

    @Override
    @Transactional
    public void rescheduleTemplate(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson, Boolean keepexceptions) {
        templateScheduleService.rescheduleTemplate(templateId, zoneId, periodSchedulerJson, keepexceptions);
    }

    @Override
    @Transactional
    public TemplateJson duplicateTemplate(long templateId, String name) throws JsonProcessingException {
        // The checked JsonProcessingException can come only from cloneTemplate, since the other
        // two calls declare none; the copy then goes through the same creation path as a new
        // template, including its sets if it has any.
        TemplateJson originalTemplate = getTemplate(templateId);
        TemplateJson duplicatedTemplate = TemplateUtil.cloneTemplate(originalTemplate, name);
        return createTemplateInternal(duplicatedTemplate);
    }

    @Transactional
    @Override
    public TemplateJson patchTemplate(final long templateId, TemplatePatchJson templateJson) {
        AamTmpl aamTmpl = aamTmplDao.getById(templateId);
        if (aamTmpl.getAamTmplSets() == null) {
            aamTmpl.setAamTmplSets(new ArrayList<>());
        }
        // Only fields the patch marks dirty are applied; the name is saved at once, while sets go
        // through the same reconciliation as a full update.
        if (templateJson.isDirtyField("name")) {
            aamTmpl.setName(templateJson.getName());
            aamTmplDao.save(aamTmpl);
        }
        if (templateJson.isDirtyField("templateSets")) {
            // A dirty but null set list counts as empty and deletes every stored set; a set list
            // not marked dirty leaves the sets untouched.
            if (templateJson.getTemplateSets() == null) {
                templateJson.setTemplateSets(new ArrayList<>());
            }
            updateTemplateSets(templateJson.getTemplateSets(), aamTmpl);
        }
        return TemplateUtil.convertToTemplateJson(aamTmplDao.getById(templateId), templateScheduleService.createTemplateDaosComposite());
    }

    @Override
    @Transactional
    public void createDayException(final long templateId, long zoneId, LocalDate exceptionDate) {
        templateScheduleService.createDayExceptionInternal(templateId, zoneId, exceptionDate, null, true);
    }

    /**
     * Reconciles the incoming sets against the stored ones by id, in three passes. Example: stored
     * ids 1 and 2, incoming id 2 with a changed field plus one set without an id. Set 1 is
     * deleted, the set without an id is created, and set 2 is updated. An incoming id that matches
     * no stored set is also created, because setEquals never matches it.
     */
    private void updateTemplateSets(final List<TemplateSetJson> templateJson, AamTmpl aamTmpl) {
        templateJson.forEach(templateSetJson -> templateSetJson.setTemplateId(aamTmpl.getId()));
        List<TemplateSetJson> templateSetsToDelete = findInFirstNotInSecond(
                    aamTmpl.getAamTmplSets().stream().map(templateSetIntermediateService::convertToTemplateSetJson).toList(),
                    templateJson);
        templateSetsToDelete.forEach(templateSetJson -> templateSetIntermediateService.deleteTemplateSet(templateSetJson.getId()));
        List<TemplateSetJson> templateSetsToAdd = findInFirstNotInSecond(
                    templateJson,
                    aamTmpl.getAamTmplSets().stream().map(templateSetIntermediateService::convertToTemplateSetJson).toList());
        templateSetsToAdd.forEach(templateSetIntermediateService::createTemplateSet);

        // Only sets whose id matches a stored set and which differ from it by
        // TemplateSetJson.equals are updated; unchanged sets are skipped.
        List<TemplateSetJson> templateSetsToUpdate = findIntersectionForUpdate(
                    templateJson,
                    aamTmpl.getAamTmplSets().stream().map(templateSetIntermediateService::convertToTemplateSetJson).toList());
        templateSetsToUpdate.forEach(templateSetJson -> templateSetIntermediateService.updateTemplateSet(templateSetJson.getId(), templateSetJson));

    }

    private List<TemplateSetJson> findIntersectionForUpdate(List<TemplateSetJson> setJsons1, List<TemplateSetJson> setJsons2) {
        List<TemplateSetJson> intersection = new ArrayList<>();
        for (TemplateSetJson item : setJsons1) {
            if (containsSetWithDifference(setJsons2, item)) {
                intersection.add(item);
            }
        }
        return intersection;
    }

    /**
     * Returns true only when a set with the same id exists and is not equal to the item; a null id
     * or no match gives false.
     */
    private boolean containsSetWithDifference(List<TemplateSetJson> secondList, TemplateSetJson item) {
        if (item.getId() == null) {
            return false;
        }
        for (TemplateSetJson secondItem : secondList) {
            if (item.getId().equals(secondItem.getId())) {
                return !item.equals(secondItem);
            }
        }
        return false;
    }

    /**
     * Keeps the order of the first list; since matching uses setEquals, items with a null id are
     * never found and always count as missing.
     */
    private <T> List<T> findInFirstNotInSecond(List<T> firstList, List<T> secondList) {
        List<T> missing = new ArrayList<>();
        for (T item : firstList) {
            if (!containsSet(secondList, item)) {
                missing.add(item);
            }
        }
        return missing;
    }

    private <T> boolean containsSet(List<T> list, T object) {
        for (T item : list) {
            if (setEquals(item, object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two objects match only when both are TemplateSetJson with non-null, equal ids; any other
     * object or a null id never matches.
     */
    private <T> boolean setEquals(T object1, T object2) {
        if (!(object1 instanceof TemplateSetJson set1) || !(object2 instanceof TemplateSetJson set2)) {
            return false;
        }
        if (set1.getId() == null || set2.getId() == null) {
            return false;
        }
        return set1.getId().equals(set2.getId());
    }

    /**
     * Builds a new unsaved entity. The template type is always SCHED_CONTENT. The category is
     * looked up by the code of the request type and stays unset if no category has that code. The
     * site is the private leader site. A null request type throws NullPointerException at getCode.
     */
    private AamTmpl convertToAamTmpl(TemplateJson templateJson) {
        AamTmpl aamTmpl = new AamTmpl();
        aamTmpl.setName(templateJson.getName());
        aamTmpl.setTypeEnum(NetspkEAamTmplType.SCHED_CONTENT);
        AamCategory aamCategory = aamCategoryDao.getByType(templateJson.getType().getCode());
        if (aamCategory != null) {
            aamTmpl.setCategoryid((long)aamCategory.getId());
        }
        aamTmpl.setSiteid((long) aamSiteDao.getPrivateLeaderSite().getId());
        return aamTmpl;
    }
}
