package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.TemplatePatchJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.LocalDate;
import java.util.List;

/**
 * Templates are addressed by a long id, named outputId in several methods. scheduleId selects one
 * schedule of that template.
 */
public interface TemplateService {
    TemplateJson createTemplate(TemplateJson eventJson);

    TemplateJson getTemplate(long outputId);

    List<TemplateJson> getTemplates();

    TemplateJson updateTemplate(long outputId, TemplateJson eventPackJSON);

    void deleteTemplate(long outputId);

    /**
     * Adds a schedule, given as period data, to the template.
     */
    void scheduleTemplate(long outputId, long scheduleId, PeriodSchedulerJson peridicEventPackJSON);

    /**
     * Remove given time periods from given template. Remove whole schedule if no time period specified.
     */
    void unscheduleTemplate(Long outputId, Long scheduleId, PeriodSchedulerJson periodSchedulerJson);

    /**
     * Reschedule a template with given new schedule data.
     */
    void rescheduleTemplate(long outputId, long scheduleId, PeriodSchedulerJson periodScheduler, Boolean force);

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
    void createDayException(long templateId, long scheduleId, LocalDate date);
}
