/*
 * Applies templates to zones by turning each template set's day schedulers into concrete
 * schedulers for a period, binding them to the template, and removing them again. Rescheduling
 * first reads the template's exception dates and, when no period is given, the intervals it
 * already occupies in the zone. It then unschedules everything, schedules each interval again and
 * re-adds the exceptions. A day exception is stored twice, in a template-zone exception group and
 * in each scheduler's own exception group, and the methods here keep both in step. Scheduling
 * throws a conflict when a period only partly hits stored exception dates, or when its days
 * collide with other schedulers of the same category in the zone.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.api.json.template.UsedTemplateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.db.model.base.DbItfExceptionItemBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulersBase;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.AamTmplZoneException;
import com.dortedex.aam.admin.db.model.sub.DbItfExceptionGroup;
import com.dortedex.aam.admin.db.model.sub.DbItfExceptionItem;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnBindDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTmplBindDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetSourceDao;
import com.dortedex.aam.admin.orm.dao.AamTmplZoneExceptionDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfExceptionGroupDao;
import com.dortedex.aam.admin.orm.dao.DbItfExceptionItemDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.orm.dao.composite.TemplateDaosComposite;
import com.dortedex.aam.admin.orm.dao.composite.TemplateSetDaosComposite;
import com.dortedex.aam.admin.service.intermediate.SingleFileIntermediateService;
import com.dortedex.aam.admin.util.SchedulerServiceUtils;
import com.dortedex.aam.admin.util.TemplateUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.DbitfEExceptionType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring service whose final fields are injected through the Lombok-generated constructor. Most
 * DAOs are not called directly here but handed on to TemplateDaosComposite,
 * TemplateSetDaosComposite or SchedulerServiceUtils for converting stored templates and
 * schedulers.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TemplateScheduleService {

    private final AamTmplDao aamTmplDao;
    /**
     * Creates and deletes the individual schedulers and lists calendar events; this class decides
     * which schedulers to create or remove.
     */
    private final SchedulerService schedulerService;
    private final AamTmplBindDao aamTmplBindDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropDao aamPropDao;
    private final AamSchedEventDao aamSchedEventDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final AamColourMapDao aamColourMapDao;
    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamColourDao aamColourDao;
    private final AamPropSetDao aamPropSetDao;
    private final DbItfExceptionGroupDao dbItfExceptionGroupDao;
    private final DbItfExceptionItemDao dbItfExceptionItemDao;
    private final AamTmplZoneExceptionDao aamTmplZoneExceptionDao;
    private final AamZoneDao aamZoneDao;
    private final MediaNetSourceEntryDao mediaNetSourceEntryDao;
    private final AamPgAnnDao aamPgAnnDao;
    private final AamPgAnnBindDao aamPgAnnBindDao;
    /**
     * Used only as a member of the template set composite.
     */
    private final SingleFileIntermediateService singleFileIntermediateService;
    private final AamSessionQueueDao aamSessionQueueDao;
    private final AamTmplSetSourceDao aamTmplSetSourceDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevDao aamDevDao;
    private final AamDisDevDao aamDisDevDao;
    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamTmplSetDao aamTmplSetDao;
    private final AamTemporaryDao aamTemporaryDao;

    /**
     * Reschedules the template in each zone where it is applied. The template is converted to JSON
     * only to read its usages. Each zone goes through the main overload with a null period, so
     * that overload reschedules every interval the template already has there, with overlap
     * validation off.
     */
    public void rescheduleTemplate(long templateId, Boolean keepexceptions, boolean checkPastRequired) {
        AamTmpl aamTmpl = aamTmplDao.getById(templateId);
        TemplateJson templateJson = TemplateUtil.convertToTemplateJson(aamTmpl, createTemplateDaosComposite());
        // Usages can name a zone more than once, once per applied interval. distinct handles each
        // zone once, because one call already reschedules all of that zone's intervals. Example:
        // usages in zones 5, 5 and 7 give calls for 5 and 7 only.
        List<Integer> zoneIds = templateJson.getUsedInZones().stream()
                .map(usedInZone -> usedInZone.getZone().getId())
                .distinct()
                .toList();
        zoneIds.forEach(zoneId -> rescheduleTemplate(templateId, zoneId, null, keepexceptions, false, checkPastRequired));
    }

    /**
     * Overlap validation is on by default.
     */
    public void rescheduleTemplate(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson, Boolean keepexceptions) {
        rescheduleTemplate(templateId, zoneId, periodSchedulerJson, keepexceptions, true);
    }

    /**
     * checkPastRequired defaults to false.
     */
    public void rescheduleTemplate(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson, Boolean keepexceptions, boolean validateTemplateOverlap) {
        rescheduleTemplate(templateId, zoneId, periodSchedulerJson, keepexceptions, validateTemplateOverlap, false);
    }

    /**
     * Rebuilds the template's schedulers in one zone in a fixed order: optional capture of
     * exceptions, optional capture of existing intervals, full unschedule, scheduling again, then
     * re-adding the captured exception dates. A null keepexceptions counts as false.
     */
    public void rescheduleTemplate(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson, Boolean keepexceptions, boolean validateTemplateOverlap, boolean checkPastRequired) {
        if (keepexceptions == null) {
            keepexceptions = false;
        }

        List<AamTmplZoneException> exceptionLinks = null;
        if (keepexceptions) {
            // This read must come before the unschedule step below, which deletes the stored
            // exception items of this template and zone. With a null period, preparePlayDates
            // returns null, so hasDateInPlayDates accepts every link and the in-memory pruning
            // removes nothing; every captured date is kept.
            exceptionLinks = aamTmplZoneExceptionDao.getByTemplateAndZoneJoined(templateId, zoneId);

            //filter exceptions that are not in playing days
            List<LocalDate> playDates = preparePlayDates(periodSchedulerJson);
            // Example: with play dates May 1 and May 8, a link whose items fall on May 8 and May
            // 20 is kept, and the pruning below drops May 20 from it in memory. A link with only
            // May 20 is dropped here.
            exceptionLinks = exceptionLinks.stream()
                    .filter(exceptionLink -> hasDateInPlayDates(exceptionLink, playDates))
                    .toList();

            //remove exception items that are not in playing days (in memory only)
            deleteItemsByPlaydates(exceptionLinks, playDates, false, false);
        }

        List<PeriodSchedulerJson> previousPeriods = null;
        if (periodSchedulerJson == null) {
            // Only when no period is given: the intervals the template currently occupies in the
            // zone are read now, before the unschedule step deletes this template's schedulers and
            // binds in the zone.
            previousPeriods = preparePreviousPeriods(templateId, zoneId);
        }

        //unschedule template
        unscheduleTemplateInternal(templateId, zoneId, null);

        List<SchedulerJson> createdSchedulers;
        // Each captured interval is scheduled separately, with overlap validation off and
        // checkPastRequired false, and all created schedulers are gathered into one list. Without
        // captured intervals the given period is used with the caller's flags.
        if (previousPeriods != null && !previousPeriods.isEmpty()) {
            createdSchedulers = new ArrayList<>();
            // A local copy is needed because exceptionLinks is reassigned above, and a lambda can
            // only capture an effectively final variable.
            List<AamTmplZoneException> finalExceptionLinks = exceptionLinks;
            previousPeriods.forEach(previousPeriod -> createdSchedulers.addAll(scheduleTemplateInternal(templateId, zoneId, previousPeriod, false, finalExceptionLinks, false)));
        } else {
            createdSchedulers = scheduleTemplateInternal(templateId, zoneId, periodSchedulerJson, validateTemplateOverlap, exceptionLinks, checkPastRequired);
        }

        if (keepexceptions) {
            // for each exception link create exception for each schedulerJson
            exceptionLinks.forEach(exceptionLink -> exceptionLink.getExceptionGroup().getExceptionItems().forEach(exceptionItem -> createDayExceptionInternal(templateId, zoneId, exceptionItem.getDate(), createdSchedulers, false)));
        }
    }


    /**
     * Removes the template's schedulers in the zone, narrowed to the period when one is given,
     * deleting each scheduler's bind before the scheduler itself. It then deletes the
     * template-zone exception items dated on the period's play dates. With a null period the play
     * dates are null and every item is deleted.
     */
    public void unscheduleTemplateInternal(Long templateId, Long zoneId, PeriodSchedulerJson periodSchedulerJson) {
        List<DbItfSchedulers> schedulers = findSchedulers(templateId, zoneId, periodSchedulerJson);
        schedulers.stream().map(DbItfSchedulersBase::getId).forEach(schedulerId -> {
            deleteBind(templateId, schedulerId);
            schedulerService.deleteScheduler(schedulerId);
        });
        List<AamTmplZoneException> exceptionLinks = aamTmplZoneExceptionDao.getByTemplateAndZoneJoined(templateId, zoneId);
        List<LocalDate> playDates = preparePlayDates(periodSchedulerJson);
        deleteExceptionsByDates(exceptionLinks, playDates);
    }

    /**
     * Null playDates means every date: all links pass the filter and all of their items are
     * deleted from the database. When play dates are given, links without a group or without items
     * fail hasDateInPlayDates and are left untouched.
     */
    private void deleteExceptionsByDates(List<AamTmplZoneException> exceptionLinks, List<LocalDate> playDates) {
        //filter exceptions that are not in playing days
        exceptionLinks = exceptionLinks.stream()
                .filter(exceptionLink -> hasDateInPlayDates(exceptionLink, playDates))
                .toList();

        //delete exceptions from db
        deleteItemsByPlaydates(exceptionLinks, playDates, true, true);

        //remove empty groups
        exceptionLinks.forEach(exceptionLink -> {
            // A group is removed together with its link only once its in-memory item list, already
            // pruned by the deletion above, is empty or null. Example: a group holding May 1 and
            // May 2, with play date May 1, keeps May 2 and survives.
            if (exceptionLink != null && exceptionLink.getExceptionGroup() != null && (exceptionLink.getExceptionGroup().getExceptionItems() == null || exceptionLink.getExceptionGroup().getExceptionItems().isEmpty())) {
                dbItfExceptionGroupDao.delete(exceptionLink.getExceptionGroup().getId());
                aamTmplZoneExceptionDao.delete(exceptionLink.getId());
            }
            // A link without a group reaches this step only when playDates is null, because the
            // filter drops such links otherwise.
            if (exceptionLink != null && exceptionLink.getExceptionGroup() == null) {
                aamTmplZoneExceptionDao.delete(exceptionLink.getId());
            }
        });
    }

    /**
     * Convenience overload with overlap validation on and no carried exception links.
     */
    public List<SchedulerJson> scheduleTemplateInternal(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson, boolean checkPastRequired) {
        return scheduleTemplateInternal(templateId, zoneId, periodSchedulerJson, true, null, checkPastRequired);
    }

    /**
     * Converts the template, builds one SchedulerJson per day scheduler of each template set that
     * has sources, and creates them through SchedulerService, passing along the carried exception
     * links. The created schedulers are then checked against stored exception dates and,
     * optionally, against other schedulers of the same category in the zone. Binds are saved only
     * after both checks pass. The result is an empty list when every play date is an exception
     * date.
     */
    public List<SchedulerJson> scheduleTemplateInternal(long templateId, long zoneId, PeriodSchedulerJson periodSchedulerJson, boolean validateTemplateOverlap, List<AamTmplZoneException> exceptions, boolean checkPastRequired) {
        AamTmpl aamTmpl = aamTmplDao.getById(templateId);
        TemplateJson templateJson = TemplateUtil.convertToTemplateJson(aamTmpl, createTemplateDaosComposite());

        List<SchedulerJson> schedulerJsons = prepareSchedulerJsons(periodSchedulerJson, templateJson, zoneId);

        List<SchedulerJson> createdSchedulers = new ArrayList<>();
        schedulerJsons.forEach(scheduler -> createdSchedulers.add(schedulerService.createScheduler(scheduler, exceptions, checkPastRequired)));

        // A null period gives null play dates, which checkExceptionRemoval treats as nothing to
        // check.
        List<LocalDate> playDates = preparePlayDates(periodSchedulerJson);
        List<AamTmplZoneException> tmplZoneExceptions = aamTmplZoneExceptionDao.getByTemplateAndZoneJoined(templateId, zoneId);
        List<LocalDate> exceptionDates = TemplateUtil.prepareExceptionDates(tmplZoneExceptions);

        //if every play date is an exception date, the created schedulers are removed and nothing is scheduled
        boolean shouldContinue = checkExceptionRemoval(templateId, zoneId, exceptionDates, playDates, tmplZoneExceptions, createdSchedulers);
        if(!shouldContinue)
            return new ArrayList<>();

        //validate play dates
        if (validateTemplateOverlap) {
            // Dates covered by stored or carried exceptions are not played, so they are taken out
            // before the overlap check and cannot count as collisions.
            // modifyPlayDatesWithoutDayExceptions changes this list in place.
            playDates = modifyPlayDatesWithoutDayExceptions(playDates, templateId, zoneId, exceptions);
            validateTemplateOverlap(zoneId, templateJson.getType(), templateId, playDates);
        }

        // The binds group the created schedulers under this template; see createBinds.
        createBinds(templateId, createdSchedulers);
        return createdSchedulers;
    }

    //true - continue scheduling
    //false - break scheduling
    private boolean checkExceptionRemoval(long templateId, long zoneId, List<LocalDate> exceptionDates, List<LocalDate> playDates, List<AamTmplZoneException> tmplZoneExceptions, List<SchedulerJson> createdSchedulers){
        // There is nothing to compare when either list is null or empty, so scheduling continues.
        if(exceptionDates == null || exceptionDates.isEmpty() || playDates == null || playDates.isEmpty())
            return true;

        // Example: play dates {D1, D2, D3} with exceptions {D1, D2, D3} leave nothing, so
        // everything is removed and false is returned. Exceptions {D2} leave {D1, D3}, which is a
        // partial overlap and throws CANT_MERGE_TEMPLATE_APPLICATIONS. Exceptions {D9} continue.
        List<LocalDate> playDatesTmp = new ArrayList<>(playDates);
        // removeAll drops every occurrence of each exception date from the copy. The original play
        // dates stay intact for the cleanup below.
        playDatesTmp.removeAll(exceptionDates);
        if (playDatesTmp.isEmpty()) {
            //remove planed schedulers
            deleteExceptionsByDates(tmplZoneExceptions, playDates);
            deleteSchedulerExceptions(zoneId, templateId, playDates);
            createdSchedulers.forEach(scheduler -> schedulerService.deleteScheduler(scheduler.getId()));
            return false;
        } else {
            boolean isInException = false;
            // Reached only when some play dates remain. Any play date that is also an exception
            // date means the period only partly fits the stored exceptions.
            for (LocalDate playDate : playDates) {
                if (exceptionDates.contains(playDate)) {
                    isInException = true;
                    break;
                }
            }
            if (isInException) {
                // The error response receives the template, the zone and both date lists.
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.CANT_MERGE_TEMPLATE_APPLICATIONS, HttpStatus.CONFLICT.value(), templateId, zoneId, playDates, exceptionDates));
            }
            return true;
        }
    }

    /**
     * Deletes the scheduler exception items of this zone and template that fall on the play dates,
     * then removes any of their groups left empty. Unlike deleteItemsByPlaydates, null or empty
     * play dates delete nothing here, because every item is filtered out of the list first.
     */
    private void deleteSchedulerExceptions(long zoneId, long templateId, List<LocalDate> playDates) {
        List<DbItfExceptionItem> exceptionItems = dbItfExceptionItemDao.getByZoneIdAndTemplateId(zoneId, templateId);
        exceptionItems.removeIf(exceptionItem -> {
            if (playDates == null || playDates.isEmpty()) {
                return true;
            }
            return !playDates.contains(exceptionItem.getDate());
        });
        exceptionItems.forEach(exceptionItem -> dbItfExceptionItemDao.delete(exceptionItem.getId()));
        // Group ids come from the items just deleted and may repeat when several items shared a
        // group. Each group the DAO call returns for them is deleted.
        List<Long> exceptionGroupIds = exceptionItems.stream().map(DbItfExceptionItemBase::getExceptiongroupid).toList();
        List<DbItfExceptionGroup> exceptionGroups = dbItfExceptionGroupDao.findEmptyByIdList(exceptionGroupIds);
        exceptionGroups.forEach(group -> dbItfExceptionGroupDao.delete(group.getId()));
    }

    /**
     * Expands the period into play dates, then removes the stored template-zone exception dates
     * and the dates of the given links.
     */
    public List<LocalDate> preparePlayDatesWithoutDayExceptions(PeriodSchedulerJson schedulerJson, long templateId, long zoneId, List<AamTmplZoneException> exceptions){
        List<LocalDate> playDates = preparePlayDates(schedulerJson);
        return modifyPlayDatesWithoutDayExceptions(playDates, templateId, zoneId, exceptions);
    }

    /**
     * Removes, in place, every play date found among the stored template-zone exception dates or
     * the dates of the given links, and returns the same list. Example: play dates May 1, 2 and 3,
     * a stored exception on May 2 and a new one on May 3 leave only May 1.
     */
    public List<LocalDate> modifyPlayDatesWithoutDayExceptions(List<LocalDate> playDates, long templateId, long zoneId, List<AamTmplZoneException> exceptions) {
        List<AamTmplZoneException> tmplZoneExceptions = aamTmplZoneExceptionDao.getByTemplateAndZoneJoined(templateId, zoneId);
        List<LocalDate> exceptionDates = TemplateUtil.prepareExceptionDates(tmplZoneExceptions);
        List<LocalDate> exceptionDatesFromNew = TemplateUtil.prepareExceptionDates(exceptions);
        playDates.removeAll(exceptionDates);
        playDates.removeAll(exceptionDatesFromNew);
        return playDates;
    }

    /**
     * Expands a period into the concrete dates it plays on. A null period returns null rather than
     * an empty list, and hasDateInPlayDates and processItems treat that null as covering every
     * date. The repeat type selects one SchedulerServiceUtils helper, which appends to the list.
     * NONE plays only on the start date, and a type that matches no branch gives an empty list.
     */
    public List<LocalDate> preparePlayDates(PeriodSchedulerJson schedulerJson) {
        List<LocalDate> playDateList = new ArrayList<>();

        if (schedulerJson == null) {
            return null;
        }
        //repeat type none
        DbitfESchedulerRepeatType dbitfESchedulerRepeatType = SchedulerServiceUtils.getDbitfESchedulerRepeatType(schedulerJson);
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.NONE) {
            playDateList.add(schedulerJson.getStartOn());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
            SchedulerServiceUtils.prepareDaily(schedulerJson, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_WORKING_DAYS) {
            SchedulerServiceUtils.prepareWorkingDays(schedulerJson, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.WEEKLY) {
            SchedulerServiceUtils.prepareWeekly(schedulerJson, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
            SchedulerServiceUtils.prepareMonthlySpecific(schedulerJson, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
            SchedulerServiceUtils.prepareMonthlyWeekDay(schedulerJson, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
            SchedulerServiceUtils.prepareYearlySpecific(schedulerJson, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
            SchedulerServiceUtils.prepareYearlyWeekDay(schedulerJson, playDateList);
        }
        return playDateList;
    }

    /**
     * True when any item of the link's group falls on a play date. Null play dates match every
     * link. When play dates are given, a link without a group or without items never matches.
     * Example: items on May 3 and May 9 against play dates May 1 and May 3 give true.
     */
    public boolean hasDateInPlayDates(AamTmplZoneException exceptionLink, List<LocalDate> playDates) {
        if (playDates == null) {
            return true;
        }
        if (exceptionLink == null || exceptionLink.getExceptionGroup() == null || exceptionLink.getExceptionGroup().getExceptionItems() == null || exceptionLink.getExceptionGroup().getExceptionItems().isEmpty()) {
            return false;
        }
        for (DbItfExceptionItem exceptionItem : exceptionLink.getExceptionGroup().getExceptionItems()) {
            if (playDates.contains(exceptionItem.getDate())) {
                return true;
            }
        }
        return false;
    }

    //containedInPlayDay = true - delete items contained in playDates
    //containedInPlayDay = false - delete items not contained in playDates
    public void deleteItemsByPlaydates(List<AamTmplZoneException> exceptionLinks, List<LocalDate> playDates, boolean storeToDb, boolean containedInPlayDay) {
        // Links without a group or without items have nothing to delete and are skipped.
        for (AamTmplZoneException exceptionLink : exceptionLinks) {
            if (exceptionLink == null || exceptionLink.getExceptionGroup() == null || exceptionLink.getExceptionGroup().getExceptionItems() == null || exceptionLink.getExceptionGroup().getExceptionItems().isEmpty()) {
                continue;
            }
            // The loop runs over a copy because processItems removes from the group's own list, and
            // removing while iterating that list would fail.
            List<DbItfExceptionItem> exceptionItems = new ArrayList<>(exceptionLink.getExceptionGroup().getExceptionItems());
            processItems(playDates, storeToDb, containedInPlayDay, exceptionLink, exceptionItems);
        }
    }

    /**
     * Removes matching items from the group's in-memory list and, when storeToDb is set, also
     * deletes them from the database. An item is kept (continue) when containedInPlayDay is false
     * and play dates are null or hold its date. It is also kept when containedInPlayDay is true
     * and non-null play dates lack its date. So null play dates remove nothing in the first mode
     * and everything in the second. Example: for play date May 1 and an item on May 2, mode false
     * removes the item and mode true keeps it.
     */
    private void processItems(List<LocalDate> playDates, boolean storeToDb, boolean containedInPlayDay, AamTmplZoneException exceptionLink, List<DbItfExceptionItem> exceptionItems) {
        for (DbItfExceptionItem exceptionItem : exceptionItems) {
            if ((!containedInPlayDay || playDates != null && !playDates.contains(exceptionItem.getDate())) && (containedInPlayDay || playDates == null || playDates.contains(exceptionItem.getDate()))) {
                continue;
            }
            exceptionLink.getExceptionGroup().getExceptionItems().remove(exceptionItem);
            if (storeToDb) {
                dbItfExceptionItemDao.delete(exceptionItem.getId());
            }
        }
    }

    /**
     * Returns the intervals with which the template is applied in the zone, one per usage, read
     * from the zone's JSON after it is filled with its templates. An unknown zone gives an empty
     * list, and rescheduleTemplate then falls back to the given period.
     */
    private List<PeriodSchedulerJson> preparePreviousPeriods(long templateId, long zoneId){
        ZoneJson zoneJson = aamZoneDao.findById((int) zoneId).orElse(null);
        if (zoneJson != null) {
            TemplateUtil.fillZoneWithTemplates(zoneJson, createTemplateDaosComposite());
            List<UsedTemplateJson> usedTemplates = new ArrayList<>(zoneJson.getTemplatesUsed());
            // templateId is a primitive long, so != compares numeric values, not references.
            usedTemplates.removeIf(templateJson -> templateJson.getTemplate().getId() != templateId);
            return usedTemplates.stream().map(UsedTemplateJson::getInterval).toList();
        }
        return new ArrayList<>();
    }

    /**
     * Builds a new composite on each call from the injected DAOs, including a new template set
     * composite.
     */
    public TemplateDaosComposite createTemplateDaosComposite() {
        return new TemplateDaosComposite(dbItfSchedulersDao, aamColourDao, aamColourMapDao,
                aamTmplDao, createTemplateSetDaosComposite());
    }

    /**
     * Records one exception date in the template-zone group and in the exception groups of the
     * given schedulers. It also records it for other schedulers of this template that have
     * calendar events on that day. With removeEmptyTemplate set, if no remaining scheduler of the
     * template in the zone has an active event, the template is unscheduled from the zone
     * entirely. Because that unschedule uses a null period, it also deletes all of the template's
     * zone exceptions.
     */
    public void createDayExceptionInternal(long templateId, long zoneId, LocalDate exceptionDate, List<SchedulerJson> createdSchedulers, boolean removeEmptyTemplate) {
        // The template-zone entry comes first, so a duplicate date throws before any scheduler is
        // changed.
        processTemplateException(templateId, zoneId, exceptionDate);
        processSchedulerExceptions(templateId, (int) zoneId, exceptionDate, createdSchedulers);
        if (removeEmptyTemplate) {
            // The loop stops at the first scheduler with an active event; the template is removed
            // only when no scheduler has one.
            List<DbItfSchedulers> schedulers = dbItfSchedulersDao.getByTemplateAndZone(templateId, zoneId);
            boolean hasActiveEvent = false;
            for (DbItfSchedulers scheduler : schedulers) {
                if (dbItfSchedulersDao.hasActiveEvent(scheduler.getId())) {
                    hasActiveEvent = true;
                    break;
                }
            }
            if (!hasActiveEvent) {
                unscheduleTemplateInternal(templateId, zoneId, null);
            }
        }
    }

    /**
     * Every given scheduler receives the date unconditionally. Then the zone's calendar events on
     * that day, from 00:00:00 to 23:59:59, are scanned. Events of the given schedulers are skipped
     * because they are already handled, and events whose scheduler has no template bind are
     * skipped too. Events bound to this template receive the exception and have their calendar row
     * deleted.
     */
    private void processSchedulerExceptions(long templateId, int zoneId, LocalDate exceptionDate, List<SchedulerJson> createdSchedulers) {
        if(createdSchedulers != null) {
            createdSchedulers.forEach(scheduler -> {
                DbItfSchedulers dbItfSchedulers = dbItfSchedulersDao.load(scheduler.getId());
                addSchedulerException(dbItfSchedulers, exceptionDate);
            });
        }

        List<DbItfSchedulerCalendar> dayEvents = dbItfSchedulerCalendarDao.selectEvents(zoneId, null,
                exceptionDate.atStartOfDay(),
                exceptionDate.atStartOfDay().plusHours(23).plusMinutes(59).plusSeconds(59),
                false, false, null, null);
        if (dayEvents != null && !dayEvents.isEmpty()) {
            dayEvents.stream().forEach(event -> {
                if(createdSchedulers == null || !createdSchedulers.stream().map(SchedulerJson::getId).toList()
                        .contains(event.getSchedulerid())) {
                    AamTmplBind bind = event.getScheduler().getAamTmplBind();
                    if (bind == null) {
                        // return inside the lambda skips only this event, like continue in a loop.
                        return;
                    }

                    if (bind.getTmplid().equals(templateId)) {
                        //add scheduler to exception group
                        addSchedulerException(event.getScheduler(), exceptionDate);
                        //delete calendar
                        dbItfSchedulerCalendarDao.delete(event.getId());
                    }
                }
            });
        }
    }

    /**
     * Adds the date to the scheduler's own exception group. The group is created when the
     * scheduler has no group id or its id points to no stored group. A date already in the group
     * is silently ignored, unlike processTemplateException, which throws.
     */
    private void addSchedulerException(DbItfSchedulers scheduler, LocalDate exceptionDate){
        DbItfExceptionGroup dbItfExceptionGroup = null;
        if (scheduler.getExceptiongroupid() != null) {
            dbItfExceptionGroup = dbItfExceptionGroupDao.getByIdOpt(scheduler.getExceptiongroupid()).orElse(null);
        }
        if (dbItfExceptionGroup == null) {
            dbItfExceptionGroup = new DbItfExceptionGroup();
            // The group is saved before its id is read, and that id is then stored on the
            // scheduler so later calls reuse the same group.
            dbItfExceptionGroupDao.save(dbItfExceptionGroup);
            scheduler.setExceptiongroupid(dbItfExceptionGroup.getId());
            dbItfSchedulersDao.save(scheduler);
        }
        if (dbItfExceptionItemDao.getByExceptionGroupIdAndDate(dbItfExceptionGroup.getId(), exceptionDate).isPresent()) {
            return;
        }
        DbItfExceptionItem dbItfExceptionItem = new DbItfExceptionItem();
        dbItfExceptionItem.setExceptiongroupid(dbItfExceptionGroup.getId());
        dbItfExceptionItem.setDate(exceptionDate);
        // Items are stored with type ONE_YEAR, as in processTemplateException.
        dbItfExceptionItem.setTypeEnum(DbitfEExceptionType.ONE_YEAR);
        dbItfExceptionItemDao.save(dbItfExceptionItem);
    }

    /**
     * Finds or creates the template-zone exception group and adds the date to it. With no link, a
     * new group and a link to it are saved. With several links, only the first link's group is
     * used. A date already in the group throws EXCEPTION_ALREADY_EXISTS with status 409.
     */
    private void processTemplateException(long templateId, long zoneId, LocalDate exceptionDate) {
        List<AamTmplZoneException> exceptionLinks = aamTmplZoneExceptionDao.getByTemplateAndZone(templateId, zoneId);
        Long exceptionGroupId;
        if (exceptionLinks == null || exceptionLinks.isEmpty()) {
            //create link
            DbItfExceptionGroup dbItfExceptionGroup = new DbItfExceptionGroup();
            dbItfExceptionGroupDao.save(dbItfExceptionGroup);
            AamTmplZoneException aamTmplZoneException = new AamTmplZoneException();
            aamTmplZoneException.setTemplateid(templateId);
            aamTmplZoneException.setZoneid(zoneId);
            aamTmplZoneException.setExceptiongroupid(dbItfExceptionGroup.getId());
            aamTmplZoneExceptionDao.save(aamTmplZoneException);
            exceptionGroupId = dbItfExceptionGroup.getId();
        } else {
            exceptionGroupId = exceptionLinks.get(0).getExceptiongroupid();
        }

        if (dbItfExceptionItemDao.getByExceptionGroupIdAndDate(exceptionGroupId, exceptionDate).isPresent()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.EXCEPTION_ALREADY_EXISTS, HttpStatus.CONFLICT.value(), exceptionDate, templateId, zoneId));
        }

        DbItfExceptionItem dbItfExceptionItem = new DbItfExceptionItem();
        dbItfExceptionItem.setExceptiongroupid(exceptionGroupId);
        dbItfExceptionItem.setDate(exceptionDate);
        dbItfExceptionItem.setTypeEnum(DbitfEExceptionType.ONE_YEAR);
        dbItfExceptionItemDao.save(dbItfExceptionItem);
    }


    /**
     * Deletes the template's bind to the scheduler when one exists; a missing bind is not an
     * error.
     */
    private void deleteBind(Long templateId, Integer schedulerId) {
        AamTmplBind aamTmplBind = aamTmplBindDao.getByTemplateAndScheduler(templateId, schedulerId);
        if (aamTmplBind != null) {
            aamTmplBindDao.delete(aamTmplBind.getId());
        }
    }

    /**
     * Returns all schedulers of the template in the zone. A null period, or one equal to a newly
     * constructed PeriodSchedulerJson, applies no filter. Any other period keeps only the
     * schedulers that SchedulerServiceUtils.isSchedulerInPeriod accepts.
     */
    private List<DbItfSchedulers> findSchedulers(Long templateId, Long zoneId, PeriodSchedulerJson periodSchedulerJson) {
        List<DbItfSchedulers> schedulers = dbItfSchedulersDao.getByTemplateAndZone(templateId, zoneId);
        if (periodSchedulerJson != null && !periodSchedulerJson.equals(new PeriodSchedulerJson())) {
            schedulers.removeIf(scheduler -> !SchedulerServiceUtils.isSchedulerInPeriod(scheduler, periodSchedulerJson, aamPropSourceDao, aamPropDao, aamSchedEventDao, aamDevSourceDao, aamPlaylistItemDao, aamLibraryItemDao, aamColourMapDao, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao, aamTemporaryDao, aamTmplBindDao));
        }
        return schedulers;
    }

    /**
     * Builds one SchedulerJson per day scheduler of each template set; sets with null sources or
     * null day schedulers contribute none. Example: a set with three day schedulers and sources,
     * plus a set with two day schedulers but null sources, give three schedulers. Each one starts
     * from its own copy of the period fields and takes the template's type as its category.
     */
    private List<SchedulerJson> prepareSchedulerJsons(PeriodSchedulerJson periodSchedulerJson, TemplateJson templateJson, long zoneId) {
        List<SchedulerJson> schedulerJsons = new ArrayList<>();
        if (templateJson.getTemplateSets() != null) {
            for (TemplateSetJson templateSetJson : templateJson.getTemplateSets()) {
                if (templateSetJson.getSchedulers() != null) {
                    for (DaySchedulerJson dayScheduler : templateSetJson.getSchedulers()) {
                        if (templateSetJson.getSources() != null) {
                            // periodSchedulerJson must be non-null here, because
                            // applyPeriodScheduler reads its fields.
                            SchedulerJson schedulerJson = applyPeriodScheduler(periodSchedulerJson, (int) zoneId);
                            applySourcesToScheduler(templateSetJson, schedulerJson);
                            applyDaySchedulerToScheduler(dayScheduler, schedulerJson);
                            schedulerJson.setCategory(templateJson.getType());
                            schedulerJsons.add(schedulerJson);
                        }
                    }
                }
            }
        }
        return schedulerJsons;
    }

    /**
     * Copies the day scheduler's timing, queueing, visual-profile, text and name fields onto the
     * scheduler and always enables it. The colour from the period wins; the day scheduler's colour
     * is used only when the period set none.
     */
    private void applyDaySchedulerToScheduler(DaySchedulerJson dayScheduler, SchedulerJson schedulerJson) {
        schedulerJson.setAutostart(dayScheduler.getAutostart());
        schedulerJson.setRelativeTimes(dayScheduler.getRelativeTimes());
        schedulerJson.setSpecificTimes(dayScheduler.getSpecificTimes());
        schedulerJson.setQueueable(dayScheduler.isQueueable());
        schedulerJson.setTimeSchedulingType(dayScheduler.getTimeSchedulingType());
        schedulerJson.setVisualProfileEnabled(dayScheduler.getVisualProfileEnabled());
        schedulerJson.setVisualProfileId(dayScheduler.getVisualProfileId());
        schedulerJson.setCustomText(dayScheduler.getCustomText());
        schedulerJson.setEnabled(true);
        schedulerJson.setName(dayScheduler.getName());
        if (schedulerJson.getColorId() == null) {
            schedulerJson.setColorId(dayScheduler.getColorId());
        }
    }

    /**
     * Each template set source becomes a scheduler source with its id, type and priority group.
     * These are followed by one library-item source per single file. The scheduler's source list
     * is created on first use, and the set's source list is non-null because the caller checks it.
     */
    private void applySourcesToScheduler(TemplateSetJson templateSetJson, SchedulerJson schedulerJson) {
        templateSetJson.getSources().forEach(sourceJson -> {
            if (schedulerJson.getSources() == null) {
                schedulerJson.setSources(new ArrayList<>());
            }
            SchedulerSourceJson schedulerSourceJson = new SchedulerSourceJson();
            schedulerSourceJson.setSourceId(sourceJson.getId());
            schedulerSourceJson.setSourceType(sourceJson.getSourceType());
            schedulerSourceJson.setPriorityGroup(sourceJson.getPriorityGroup());
            schedulerJson.getSources().add(schedulerSourceJson);
        });
        if (templateSetJson.getSingleFiles() != null) {
            templateSetJson.getSingleFiles().forEach(singleFileLibItem -> {
                if (schedulerJson.getSources() == null) {
                    schedulerJson.setSources(new ArrayList<>());
                }
                SchedulerSourceJson schedulerSourceJson = new SchedulerSourceJson();
                schedulerSourceJson.setLibraryItem(singleFileLibItem);
                schedulerJson.getSources().add(schedulerSourceJson);
            });
        }
    }

    /**
     * Sorts playDates in place and takes the first and last day as the search range. It then
     * checks two kinds of collision: expanded preemptive events of stored schedulers of the same
     * category, and existing calendar events whose schedulers share the category. Any play date
     * found in either throws a conflict. Null or empty play dates skip the check.
     */
    private void validateTemplateOverlap(long zoneId, NetspkEAamSourceCategory category, Long templateId, List<LocalDate> playDates) {
        if (playDates == null || playDates.isEmpty()) {
            return;
        }
        playDates.sort(LocalDate::compareTo);
        LocalDate firstDay = playDates.getFirst();
        LocalDate lastDay = playDates.getLast();
        List<EventJson> preemptiveEvents = preparePreemptiveEvents(zoneId, firstDay, lastDay, category);
        List<LocalDate> preemptiveSchedulerDates = preemptiveEvents
                .stream()
                .map(eventJson -> eventJson.getFrom().toLocalDate())
                .toList();

        validateDateColision(playDates, preemptiveSchedulerDates, templateId, preemptiveEvents, category);


        // LocalTime.MIN and LocalTime.MAX make the range cover the whole of the first and the last
        // day.
        List<EventJson> preexistingEvents = schedulerService.getEventsList((int) zoneId, null, LocalDateTime.of(firstDay, LocalTime.MIN), LocalDateTime.of(lastDay, LocalTime.MAX), false, false, category);
        List<Long> schedulerIds = preexistingEvents.stream().map(eventJson -> eventJson.getSchedulerId().longValue()).toList();
        List<DbItfSchedulers> schedulers = dbItfSchedulersDao.getWithTemplateByIds(schedulerIds);
        // Keeps only schedulers whose direct source, or a source in their property set, has the
        // same category. Events of all other schedulers are filtered out below.
        schedulers = schedulers.stream().filter(scheduler -> hasSameCategory(scheduler, category)).toList();
        List<Integer> templateSchedulerIds = schedulers.stream().map(DbItfSchedulersBase::getId).toList();

        preexistingEvents = preexistingEvents.stream()
                .filter(eventJson -> eventJson.getSchedulerId() != null && templateSchedulerIds.contains(eventJson.getSchedulerId()))
                .toList();
        List<LocalDate> templateScheduledDates = preexistingEvents.stream().map(eventJson -> eventJson.getFrom().toLocalDate()).toList();

        validateDateColision(playDates, templateScheduledDates, templateId, preexistingEvents, category);
    }

    /**
     * Loads the zone's schedulers for the range and category code, converts each one to JSON and
     * expands it into play dates minus its template's zone exceptions. Each remaining date becomes
     * one event spanning the whole day, tagged with the scheduler id, the template id and the
     * template's category.
     */
    private List<EventJson> preparePreemptiveEvents(long zoneId, LocalDate firstDay, LocalDate lastDay, NetspkEAamSourceCategory category) {
        List<DbItfSchedulers> suspectSchedulers = dbItfSchedulersDao.loadByZonePeriodTmplcat(zoneId, firstDay, lastDay, category.getCode());
        List<SchedulerJson> suspectedSchedulerJsons = suspectSchedulers.stream().map(scheduler -> SchedulerServiceUtils.transformToJson(scheduler, aamPropSourceDao, aamPropDao, aamSchedEventDao, aamDevSourceDao, aamPlaylistItemDao, aamLibraryItemDao, aamColourMapDao, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao, aamTemporaryDao, aamTmplBindDao)).toList();
        List<EventJson> preemptiveEvents = new ArrayList<>();
        suspectedSchedulerJsons.forEach(scheduler -> {
            AamTmpl template = aamTmplDao.getBySchedulerId(scheduler.getId());
            List<EventJson> tmpEvents = new ArrayList<>();
            // The SchedulerJson serves as the period, and null adds no exception links beyond the
            // stored ones.
            List<LocalDate> tmpPlayDates = preparePlayDatesWithoutDayExceptions(scheduler, template.getId(), scheduler.getZoneId(), null);
            if (tmpPlayDates != null) {
                tmpPlayDates.forEach(playDate -> {
                    EventJson eventJson = new EventJson();
                    eventJson.setFrom(LocalDateTime.of(playDate, LocalTime.MIN));
                    eventJson.setTo(LocalDateTime.of(playDate, LocalTime.MAX));
                    eventJson.setSchedulerId(scheduler.getId());
                    eventJson.setTemplateId(template.getId());
                    eventJson.setCategory(template.getAamCategory().getTypeEnum());
                    tmpEvents.add(eventJson);
                });
            }
            preemptiveEvents.addAll(tmpEvents);
        });
        return preemptiveEvents;
    }

    /**
     * True when the scheduler's direct property source, or any source of its property set, has the
     * given category. A scheduler with neither gives false.
     */
    private boolean hasSameCategory(DbItfSchedulers scheduler, NetspkEAamSourceCategory category){
        if (scheduler.getAamPropSource() != null && category.equals(scheduler.getAamPropSource().getSource().getAamCategory().getTypeEnum())) {
            return true;
        }
        if (scheduler.getAamPropSet() != null) {
            for (AamPropSetSource aamPropSetSource : scheduler.getAamPropSet().getPropSetSources()) {
                if (category.equals(aamPropSetSource.getAamPropSource().getSource().getAamCategory().getTypeEnum())) {
                    return true;
                }
            }
        }
        return false;
    }

    //preexistingEvents are used only in exception
    private void validateDateColision(List<LocalDate> playDates, List<LocalDate> templateScheduledDates, Long templateId, List<EventJson> preexistingEvents, NetspkEAamSourceCategory category){
        for(LocalDate playDate : playDates) {
            if (templateScheduledDates.contains(playDate)) {
                List<EventJson> colisionEvents = preexistingEvents.stream().filter(eventJson -> playDate.equals(eventJson.getFrom().toLocalDate())).toList();
                List<Integer> colisionSchedulersIds = colisionEvents.stream().map(EventJson::getSchedulerId).toList();
                if (playDates.size() > 1) {
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.TEMPLATE_REPEAT_OVERLAP, HttpStatus.CONFLICT.value(), templateId, playDate, colisionSchedulersIds.getFirst(), category));
                } else {
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.TEMPLATE_OVERLAP, HttpStatus.CONFLICT.value(), templateId, playDate, colisionSchedulersIds.getFirst(), category));
                }
            }
        }
    }

    /**
     * Example: schedulers 11, 12 and 13 give three binds. The first bind is saved and receives an
     * id such as 40, and all three binds then carry schedulesequence 40. An empty list saves
     * nothing.
     */
    private void createBinds(long templateId, List<SchedulerJson> createdSchedulers){
        List<AamTmplBind> binds = prepareBinds(templateId, createdSchedulers);
        if (!binds.isEmpty()) {
            AamTmplBind firstBind = binds.get(0);
            binds.remove(0);
            aamTmplBindDao.save(firstBind);
            // The first bind is saved to obtain its id, and that id becomes the schedulesequence
            // of every bind. This groups all schedulers created by one application. It is removed
            // from the list so the save of the other binds below does not save it a third time.
            firstBind.setSchedulesequence(firstBind.getId());
            aamTmplBindDao.save(firstBind);
            binds.forEach(bind -> bind.setSchedulesequence(firstBind.getId()));
        }
        binds.forEach(aamTmplBindDao::save);
    }

    /**
     * Builds one bind of type SCHED per created scheduler, pointing at the scheduler id widened to
     * long. Nothing is saved here.
     */
    private List<AamTmplBind> prepareBinds(long templateId, List<SchedulerJson> createdSchedulers) {
        List<AamTmplBind> binds = new ArrayList<>();
        for (SchedulerJson schedulerJson : createdSchedulers) {
            AamTmplBind aamTmplBind = new AamTmplBind();
            aamTmplBind.setTmplid(templateId);
            aamTmplBind.setObjectTypeEnum(NetspkEAamTmplBindType.SCHED);
            aamTmplBind.setObjectid((long) schedulerJson.getId());
            binds.add(aamTmplBind);
        }
        return binds;
    }

    /**
     * Starts a new scheduler for the zone, copying every recurrence and end setting and the colour
     * from the period.
     */
    private SchedulerJson applyPeriodScheduler(PeriodSchedulerJson periodSchedulerJson, int zoneId) {
        SchedulerJson schedulerJson = new SchedulerJson();
        schedulerJson.setZoneId(zoneId);
        schedulerJson.setStartOn(periodSchedulerJson.getStartOn());
        schedulerJson.setEndOnType(periodSchedulerJson.getEndOnType());
        schedulerJson.setEndOn(periodSchedulerJson.getEndOn());
        schedulerJson.setMaxOccurencies(periodSchedulerJson.getMaxOccurencies());
        schedulerJson.setRepeatType(periodSchedulerJson.getRepeatType());
        schedulerJson.setDailyRecurrencesType(periodSchedulerJson.getDailyRecurrencesType());
        schedulerJson.setDayEvery(periodSchedulerJson.getDayEvery());
        schedulerJson.setDayInMonth(periodSchedulerJson.getDayInMonth());
        schedulerJson.setDayInWeek(periodSchedulerJson.getDayInWeek());
        schedulerJson.setWeekEvery(periodSchedulerJson.getWeekEvery());
        schedulerJson.setOnMon(periodSchedulerJson.getOnMon());
        schedulerJson.setOnTue(periodSchedulerJson.getOnTue());
        schedulerJson.setOnWed(periodSchedulerJson.getOnWed());
        schedulerJson.setOnThu(periodSchedulerJson.getOnThu());
        schedulerJson.setOnFri(periodSchedulerJson.getOnFri());
        schedulerJson.setOnSat(periodSchedulerJson.getOnSat());
        schedulerJson.setOnSun(periodSchedulerJson.getOnSun());
        schedulerJson.setOnHol(periodSchedulerJson.getOnHol());
        schedulerJson.setMonthlyRecurrenceType(periodSchedulerJson.getMonthlyRecurrenceType());
        schedulerJson.setMonthEvery(periodSchedulerJson.getMonthEvery());
        schedulerJson.setMonthlyWeekInMonth(periodSchedulerJson.getMonthlyWeekInMonth());
        schedulerJson.setYearlyRecurrenceType(periodSchedulerJson.getYearlyRecurrenceType());
        schedulerJson.setYearEvery(periodSchedulerJson.getYearEvery());
        schedulerJson.setYearlyWeekInMonth(periodSchedulerJson.getYearlyWeekInMonth());
        schedulerJson.setMonth(periodSchedulerJson.getMonth());
        schedulerJson.setColorId(periodSchedulerJson.getColorId());
        return schedulerJson;
    }

    /**
     * Builds a new template set composite from the injected DAOs and the single-file service on
     * each call.
     */
    public TemplateSetDaosComposite createTemplateSetDaosComposite() {
        return new TemplateSetDaosComposite(mediaNetSourceEntryDao, aamPgAnnDao, aamPgAnnBindDao,
                aamDevSourceDao, aamPropSourceDao, aamPropDao, aamDevSinkDao,
                aamDevDao, aamDisDevDao, aamZoneDao, aamDevAccessoryDao, aamTmplSetDao,
                aamTmplSetSourceDao, dbItfSchedulersDao, aamSchedEventDao, aamSessionQueueDao,
                dbItfSchedulerTimesDao, aamColourDao, aamColourMapDao, aamTmplDao, aamPlaylistItemDao,
                aamLibraryItemDao, dbItfSchedulerCalendarDao, aamPropSetDao,
                singleFileIntermediateService);
    }
}
