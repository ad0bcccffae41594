package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.TemplatePatchJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.LocalDate;
import java.util.List;

/**
 * Templates are addressed by a long id. A template's schedule is addressed by the zone it is
 * scheduled on.
 */
public interface TemplateService {
    TemplateJson createTemplate(TemplateJson templateJson);

    TemplateJson getTemplate(long templateId);

    List<TemplateJson> getTemplates();

    TemplateJson updateTemplate(long templateId, TemplateJson templateJson);

    void deleteTemplate(long templateId);

    /**
     * Adds a schedule, given as period data, to the template.
     */
    void scheduleTemplate(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson);

    /**
     * Remove given time periods from given template. Remove whole schedule if no time period specified.
     */
    void unscheduleTemplate(Long templateId, Long zoneId, PeriodSchedulerJson periodSchedulerJson);

    /**
     * Reschedule a template with given new schedule data.
     */
    void rescheduleTemplate(long templateId, long zoneId, PeriodSchedulerJson periodScheduler, Boolean keepExceptions);

    /**
     * Make a duplicate of given template under given name and return it.
     */
    TemplateJson duplicateTemplate(long id, String duplicateName) throws JsonProcessingException;

    /**
     * Applies only the fields carried by the patch object.
     */
    TemplateJson patchTemplate(long templateId, TemplatePatchJson templatePatch);

    void deleteUnscheduleTemplate(long id);

    /**
     * Create an exception for given template schedule at given date.
     */
    void createDayException(long templateId, long zoneId, LocalDate date);
}
