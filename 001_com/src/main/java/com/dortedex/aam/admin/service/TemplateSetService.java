/*
 * Declares create, read, update and delete for template sets; each write takes reschedule and
 * keep-exceptions flags along with the set data.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.template.TemplateSetJson;

import java.util.List;

public interface TemplateSetService {
    TemplateSetJson createTemplateSet(final TemplateSetJson templateSetJson, final Boolean reschedule, Boolean keepExceptions);
    TemplateSetJson getTemplateSet(final Long templateSetId);
    List<TemplateSetJson> getTemplateSets();
    TemplateSetJson updateTemplateSet(final long templateSetId, TemplateSetJson templateSetJson, final Boolean reschedule, Boolean keepExceptions);
    void deleteTemplateSet(final long templateSetId, final Boolean reschedule, Boolean keepExceptions);
}
