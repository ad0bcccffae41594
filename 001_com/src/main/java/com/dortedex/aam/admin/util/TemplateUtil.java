/*
 * Builds template JSON and the links between templates and zones. convertToTemplateJson maps a
 * template with its sets, then adds the zones it is used in, found through its binds' schedulers.
 * fillZoneWithTemplates works the other way: it loads a zone's schedulers and turns each into its
 * interval plus the template behind it, which calls convertToTemplateJson again. Both directions
 * drop entries that repeat an earlier non-zero schedule sequence, keeping the first. The file also
 * deep-copies a template JSON with its ids cleared and gathers exception dates.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneShortFlatJson;
import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.UsedInZoneJson;
import com.dortedex.aam.admin.api.json.template.UsedTemplateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.AamTmplZoneException;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfExceptionItem;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.orm.dao.composite.TemplateDaosComposite;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TemplateUtil {

    private TemplateUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static TemplateJson convertToTemplateJson(AamTmpl aamTmpl, TemplateDaosComposite templateDaosComposite) {
        TemplateJson templateJson = new TemplateJson();
        templateJson.setId(aamTmpl.getId());
        templateJson.setName(aamTmpl.getName());
        // The template must have a category; a null category throws here.
        templateJson.setType(aamTmpl.getAamCategory().getTypeEnum());

        // Template sets stay unset when the entity has none.
        if (aamTmpl.getAamTmplSets() != null) {
            templateJson.setTemplateSets(aamTmpl.getAamTmplSets().stream().map(
                    aamTmplSet -> TemplateSetUtils.convertToTemplateSetJson(aamTmplSet, templateDaosComposite.getTemplateSetDaosComposite()))
                    .toList());
        }

        enrichWithUsedInZones(aamTmpl, templateJson, templateDaosComposite);

        return templateJson;
    }

    private static void enrichWithUsedInZones(AamTmpl aamTmpl, TemplateJson templateJson, TemplateDaosComposite templateDaosComposite) {
        // With no binds, usedInZones is left unset rather than set to an empty list.
        if (aamTmpl.getAamTmplBinds() != null && !aamTmpl.getAamTmplBinds().isEmpty()) {
            List<AamTmplBind> uniqueBinds = new ArrayList<>();
            // The negated noneMatch works as anyMatch, so a bind is dropped only when an already
            // kept bind has the same non-zero sequence. The first bind and every bind with
            // sequence 0 are always kept. For example, sequences 5, 0, 5, 7, 0 keep 5, 0, 7, 0 in
            // that order.
            for (AamTmplBind bind : aamTmpl.getAamTmplBinds()) {
                // skip binds sharing a non-zero sequence number with an already kept bind
                if (!uniqueBinds.isEmpty() && bind.getSchedulesequence() != 0 && !uniqueBinds.stream().noneMatch(uniqueBind -> uniqueBind.getSchedulesequence() != 0 && uniqueBind.getSchedulesequence().equals(bind.getSchedulesequence()))) {
                    continue;
                }
                uniqueBinds.add(bind);
            }

            // The list is copied into an ArrayList because toList gives an unmodifiable list, and
            // removeIf needs a mutable one.
            List<DbItfSchedulers> schedulers = new ArrayList<>(uniqueBinds.stream()
                    .map(AamTmplBind::getScheduler)
                    .toList());
            // Schedulers with neither a prop source nor a non-empty prop set have no zone, so they
            // are dropped before the calendar check.
            schedulers.removeIf(scheduler -> extractZone(scheduler) == null);

            // Only schedulers with at least one calendar entry count as used; this costs one
            // calendar query per scheduler.
            List<UsedInZoneJson> usedInZones = schedulers.stream()
                    .filter(dbItfSchedulers -> !templateDaosComposite.getTemplateSetDaosComposite().getDbItfSchedulerCalendarDao().getBySchedulerId(dbItfSchedulers.getId()).isEmpty())
                    .map(dbItfSchedulers -> transformToUsedInZoneJson(dbItfSchedulers, templateDaosComposite)).toList();
            templateJson.setUsedInZones(usedInZones);
        }
    }

    private static UsedInZoneJson transformToUsedInZoneJson(DbItfSchedulers dbItfSchedulers, TemplateDaosComposite templateDaosComposite) {
        UsedInZoneJson usedInZoneJson = new UsedInZoneJson();
        // extractZone cannot return null here because the earlier removeIf dropped zoneless
        // schedulers, so the zone is always filled.
        usedInZoneJson.setZone(transformToZoneShortFlat(extractZone(dbItfSchedulers)));
        usedInZoneJson.setInterval(SchedulerServiceUtils.transformToJsonPeriod(dbItfSchedulers, templateDaosComposite.getAamColourMapDao(), templateDaosComposite.getAamColourDao()));
        return usedInZoneJson;
    }

    private static ZoneShortFlatJson transformToZoneShortFlat(AamZone aamZone) {
        if (aamZone == null) {
            return null;
        }
        ZoneShortFlatJson zoneShortFlatJson = new ZoneShortFlatJson();
        zoneShortFlatJson.setId(aamZone.getId());
        zoneShortFlatJson.setName(aamZone.getName());
        zoneShortFlatJson.setType(aamZone.getTypeEnum());
        return zoneShortFlatJson;
    }

    /**
     * The direct prop source wins. Otherwise the zone of the first prop set source is used, so a
     * prop set whose sources lie in zones A then B reports A.
     */
    private static AamZone extractZone(DbItfSchedulers scheduler) {
        if (scheduler.getAamPropSource() != null) {
            return scheduler.getAamPropSource().getAamProp().getAamZone();
        } else if (scheduler.getAamPropSet() != null && scheduler.getAamPropSet().getPropSetSources() != null
                && !scheduler.getAamPropSet().getPropSetSources().isEmpty()) {
            return scheduler.getAamPropSet().getPropSetSources().getFirst().getAamPropSource().getAamProp().getAamZone();
        } else {
            return null;
        }
    }

    public static void fillZoneWithTemplates(ZoneJson zoneJson, TemplateDaosComposite templateDaosComposite) {
        // The cast widens the int zone id to the long the query takes.
        List<DbItfSchedulers> schedulers = templateDaosComposite.getDbItfSchedulersDao().getByZoneIdWithTemplate((long) zoneJson.getId());

        List<DbItfSchedulers> uniqueSchedulers = new ArrayList<>();
        // This uses the same rule as for binds, but reads each scheduler's bind. Schedulers with
        // no bind, or with sequence 0, are always kept.
        for (DbItfSchedulers scheduler : schedulers) {
            // skip schedulers whose bind shares a non-zero sequence number with an already kept one
            if (!uniqueSchedulers.isEmpty() && scheduler.getAamTmplBind() != null && scheduler.getAamTmplBind().getSchedulesequence() != 0 &&
                    !uniqueSchedulers.stream().noneMatch(uniqueScheduler -> uniqueScheduler.getAamTmplBind() != null && uniqueScheduler.getAamTmplBind().getSchedulesequence() != 0 &&
                            uniqueScheduler.getAamTmplBind().getSchedulesequence().equals(scheduler.getAamTmplBind().getSchedulesequence()))) {
                continue;
            }
            uniqueSchedulers.add(scheduler);
        }

        // toMap throws IllegalStateException if two kept schedulers share an id. The map gives no
        // order guarantee, so templatesUsed need not follow the query order.
        Map<Long, PeriodSchedulerJson> schedulerMap = uniqueSchedulers.stream()
                .collect(Collectors.toMap(scheduler -> (long) scheduler.getId(),
                        scheduler -> SchedulerServiceUtils.transformToJsonPeriod(scheduler, templateDaosComposite.getAamColourMapDao(), templateDaosComposite.getAamColourDao())));

        // Each entry queries the template by scheduler id again and runs the full
        // convertToTemplateJson, including its used-in-zones lookups.
        List<UsedTemplateJson> usedTemplates = schedulerMap.keySet().stream()
                .map(schedulerId -> transformToUsedTemplateJson(schedulerMap.get(schedulerId), schedulerId, templateDaosComposite)).toList();
        zoneJson.setTemplatesUsed(usedTemplates);
    }

    private static UsedTemplateJson transformToUsedTemplateJson(PeriodSchedulerJson schedulerJson, Long schedulerId, TemplateDaosComposite templateDaosComposite) {
        TemplateJson templateJson = getTemplateForScheduler(schedulerId.intValue(), templateDaosComposite);
        UsedTemplateJson usedTemplateJson = new UsedTemplateJson();
        usedTemplateJson.setInterval(schedulerJson);
        usedTemplateJson.setTemplate(templateJson);
        return usedTemplateJson;
    }

    /**
     * When no template is found this returns null, so a UsedTemplateJson can carry a null
     * template.
     */
    private static TemplateJson getTemplateForScheduler(Integer schedulerId, TemplateDaosComposite templateDaosComposite) {
        AamTmpl aamTmpl = templateDaosComposite.getAamTmplDao().getBySchedulerId(schedulerId);
        if (aamTmpl != null) {
            return convertToTemplateJson(aamTmpl, templateDaosComposite);
        } else {
            return null;
        }
    }

    /**
     * A round trip through a default ObjectMapper gives a deep copy holding only the properties
     * Jackson writes and reads back. The copy's template, set, parent template and scheduler ids
     * are then cleared, while the ids inside sources and single files are kept.
     */
    public static TemplateJson cloneTemplate(TemplateJson originalTemplate, String name) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(originalTemplate);
        TemplateJson result = objectMapper.readValue(json, TemplateJson.class);

        result.setName(name);
        result.setId(null);

        if (result.getTemplateSets() != null) {
            result.getTemplateSets().forEach(templateSet -> {
                templateSet.setId(null);
                templateSet.setTemplateId(null);
                if (templateSet.getSchedulers() != null) {
                    templateSet.getSchedulers().forEach(scheduler -> {
                        scheduler.setId(null);
                    });
                }
            });
        }
        return result;
    }

    /**
     * Always returns a new mutable list, which is empty for null or empty input.
     */
    public static List<LocalDate> prepareExceptionDates(List<AamTmplZoneException> tmplZoneExceptions) {
        List<LocalDate> exceptionDates = new ArrayList<>();

        if (tmplZoneExceptions == null || tmplZoneExceptions.isEmpty()) {
            return exceptionDates;
        }

        // Store zone exceptions
        tmplZoneExceptions.forEach(exceptionLink -> {
            // Links with no group or no items add nothing. Dates are not de-duplicated, so two
            // groups that both list a date give that date twice.
            if ((exceptionLink.getExceptionGroup() != null) && (exceptionLink.getExceptionGroup().getExceptionItems() != null)) {
                exceptionDates.addAll(exceptionLink.getExceptionGroup().getExceptionItems().stream().map(DbItfExceptionItem::getDate).toList());
            }
        });

        return exceptionDates;
    }
}
