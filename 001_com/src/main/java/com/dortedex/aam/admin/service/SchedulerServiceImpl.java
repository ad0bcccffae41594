/*
 * Creates, updates, reads and deletes recurring schedulers and their calendar events by turning
 * request JSON into scheduler, prop set or prop source, scheduler event, time and colour map rows.
 * Scheduler creation and update first resolve the zone's prop sources, creating sources for
 * library files and prop sources where none exist. They then call persistScheduler, which
 * validates the request, copies the header fields, encodes the repeat rule, optionally expands
 * concrete play dates and checks them for overlap with existing calendar rows, and finally saves.
 * Event editing works on single calendar rows: a changed row is flagged as an exception and a
 * deleted copy of the original is inserted, so a later edit back to the original state can bring
 * that copy back. A standalone overlap check runs the same pipeline without storing, on a
 * connection whose work is rolled back.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.ReplaceSourceJson;
import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.HasExceptionJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.DailyRecurrencesEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeOpenTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeToType;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SpecificTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.TimeSchedulingEnum;
import com.dortedex.aam.admin.db.model.base.AamPropSetBase;
import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;
import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulerCalendarBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulersBase;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamTmplZoneException;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHoursItems;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamTmplBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfOpeningHoursDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.service.intermediate.SchedulerIntermediateService;
import com.dortedex.aam.admin.service.intermediate.SingleFileIntermediateService;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.SchedulerServiceUtils;
import com.dortedex.aam.admin.util.TemplateUtil;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSchedMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
@RequiredArgsConstructor
public class SchedulerServiceImpl implements SchedulerService {

    /**
     * Field name reported by validation errors for the day-of-month value, shared by the
     * monthly-specific and yearly-specific rules so both report the same name.
     */
    private static final String DAY_IN_MONTH = "dayInMonth";
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamZoneDao aamZoneDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropDao aamPropDao;
    private final AamSessionQueueDao aamSessionQueueDao;
    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final ZoneService zoneService;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final AamColourDao aamColourDao;
    private final AamColourMapDao aamColourMapDao;
    private final AamSiteDao aamSiteDao;
    private final DbItfOpeningHoursDao dbItfOpeningHoursDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final AamSchedEventDao aamSchedEventDao;
    /**
     * Scheduler deletion is delegated entirely to this service; deleteScheduler below adds only
     * retry handling.
     */
    private final SchedulerIntermediateService schedulerIntermediateService;
    private final AamPropSetDao aamPropSetDao;
    private final SourcePriorityGroupService sourcePriorityGroupService;
    private final AamTextSourceDao aamTextSourceDao;
    private final AamTemporaryDao aamTemporaryDao;
    private final AamTmplBindDao aamTmplBindDao;
    /**
     * Turns a library item into a source for a zone and builds library item JSON for the events
     * that play single files.
     */
    private final SingleFileIntermediateService singleFileIntermediateService;
    /**
     * Supplies the raw Handle that checkTimesOverlapped opens so that it can roll back its own
     * connection.
     */
    private final DSConf dsConf;

    /**
     * Tells saveScheduler whether it may reset a source's priority group: creation and the overlap
     * check pass ALLOWED, while updateScheduler passes NOT_ALLOWED.
     */
    private enum PrioritySetting {
        NOT_ALLOWED,
        ALLOWED
    }

    /**
     * Convenience overload with no template exceptions, so no play dates are removed before the
     * overlap check.
     */
    private void persistScheduler(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<AamPropSource> aamPropSources, PrioritySetting prioritySetting, boolean checkOverlap,
        boolean store) {
        persistScheduler(schedulerJson, sched, aamPropSources, prioritySetting, checkOverlap,
            store, null);
    }

    /**
     * Shared pipeline for create, update and dry-run overlap checks. The steps run in a fixed
     * order: validation happens before any write, prepareFirstFields must set extid and type
     * before checkOverlapForPlayList uses them to find the zone, and dates and times must be
     * expanded before overlap checking. With store false nothing is saved except the prop set that
     * prepareMusicSources writes for a music scheduler, and that prop set is deleted again at the
     * end.
     */
    private void persistScheduler(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<AamPropSource> aamPropSources, PrioritySetting prioritySetting, boolean checkOverlap,
        boolean store, List<AamTmplZoneException> exceptions) {

        validateScheduler(schedulerJson);

        // For music this saves an AamPropSet straight away, so sched gets its extid even in a dry
        // run.
        prepareFirstFields(schedulerJson, sched, aamPropSources);

        // Each entry is a two-element [start, end] list. The end may equal the start, and
        // checkOverlapForPlayList treats that case as a span of a full day.
        List<List<LocalTime>> playTimeList = prepareTimes(schedulerJson);

        List<LocalDate> playDateList = new ArrayList<>();
        List<List<LocalDateTime>> playDateTimeList = new ArrayList<>();

        // Encodes the repeat rule into sched. playDateList is filled only when checkOverlap is
        // true, so it stays empty otherwise.
        processRepeats(schedulerJson, sched, checkOverlap, playDateList);

        // Must run after prepareFirstFields, which copies a possibly null enabled flag straight
        // from the request.
        checkEnabled(sched);

        // Callers pass true only for the MUSIC category, so announcement schedulers are never
        // checked against other calendars here.
        if (checkOverlap) {
            if (exceptions != null) {
                // Dates that a template marks as exceptions will not play, so they are removed
                // before comparison and cannot cause a false conflict.
                List<LocalDate> exceptionDates = TemplateUtil.prepareExceptionDates(exceptions);
                playDateList.removeAll(exceptionDates);
            }
            checkOverlapForPlayList(schedulerJson, sched, playDateList, playTimeList,
                playDateTimeList);
        }

        if (store) {
            saveScheduler(schedulerJson, sched, aamPropSources, prioritySetting);
        } else if (schedulerJson.getCategory().equals(NetspkEAamSourceCategory.MUSIC) && sched
            .getTypeEnum().equals(DbitfESchedulerType.AAM_PROP_SET)) {
            aamPropSetDao.delete(sched.getExtid());
        }
    }

    /**
     * Defaults the enabled flag to true only when it is null; an explicit false from the request
     * is kept.
     */
    private void checkEnabled(DbItfSchedulers sched) {
        if (sched.getEnable() == null) {
            sched.setEnable(true);
        }
    }

    /**
     * Copies the name, enabled flag, sources and date bounds into the entity. The start date is
     * stored as midnight of startOn. The end type is overwritten only when the request supplies
     * one. END_BY_DATE requires endOn and END_BY_OCCURENCIES requires maxOccurencies; any other
     * end type stores neither field, so values left from an earlier save remain on an updated
     * entity.
     */
    private void prepareFirstFields(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<AamPropSource> aamPropSources) {
        sched.setName(schedulerJson.getName());
        sched.setEnable(schedulerJson.getEnabled());

        prepareSources(schedulerJson, sched, aamPropSources);

        sched.setStartdate(schedulerJson.getStartOn().atStartOfDay());
        if (schedulerJson.getEndOnType() != null) {
            sched.setEndtypeEnum(schedulerJson.getEndOnType());
        }
        if (schedulerJson.getEndOnType() == DbitfESchedulerEndType.END_BY_DATE) {
            Validate.notNull(schedulerJson.getEndOn(), "endOn");
            sched.setEnddate(schedulerJson.getEndOn().atStartOfDay());
        } else if (schedulerJson.getEndOnType() == DbitfESchedulerEndType.END_BY_OCCURENCIES) {
            Validate.notNull(schedulerJson.getMaxOccurencies(), "maxOccurencies");
            sched.setEndoccurencies(schedulerJson.getMaxOccurencies());
        }
    }

    /**
     * The repeat type is derived from the request by SchedulerServiceUtils, and its code is stored
     * on sched. The branches compare against different constants, so at most one of them runs. For
     * NONE the only play date is startOn, and it is added only when overlap checking is on.
     * DAILY_WORKING_DAYS stores no extra fields.
     */
    private void processRepeats(SchedulerJson schedulerJson, DbItfSchedulers sched,
        boolean checkOverlap, List<LocalDate> playDateList) {
        DbitfESchedulerRepeatType dbitfESchedulerRepeatType = SchedulerServiceUtils.getDbitfESchedulerRepeatType(
            schedulerJson);
        sched.setRepeattype(dbitfESchedulerRepeatType.getCode());

        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.NONE && checkOverlap) {
            playDateList.add(schedulerJson.getStartOn());
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
            processRepeatDaily(schedulerJson, sched, checkOverlap, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_WORKING_DAYS) {
            processRepeatWorkingDays(schedulerJson, checkOverlap, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.WEEKLY) {
            processRepeatWeekly(schedulerJson, sched, checkOverlap, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
            processRepeatMonthlySpec(schedulerJson, sched, checkOverlap, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
            processRepeatMonthlyWeek(schedulerJson, sched, checkOverlap, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
            processYearlySpec(schedulerJson, sched, checkOverlap, playDateList);
        }
        if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
            processYearlyWeek(schedulerJson, sched, checkOverlap, playDateList);
        }

        // Schedulers timed relative to opening hours are linked to the opening-hours record; for
        // other timing types openinghoursid is left as it is.
        if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
            processRelativeHours(sched);
        }
    }


    /**
     * Music schedulers point at a prop set that holds every requested source. Any other category
     * points at the first prop source alone, and any further sources in the list are not used.
     */
    private void prepareSources(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<AamPropSource> aamPropSources) {
        if (schedulerJson.getCategory().equals(NetspkEAamSourceCategory.MUSIC)) {
            prepareMusicSources(schedulerJson, sched, aamPropSources);
        } else {
            sched.setExtid(aamPropSources.get(0).getId());
            sched.setType(DbitfESchedulerType.AAM_PROP_SOURCE.getCode());
        }
    }

    /**
     * Checks the request before anything is written: the mandatory source and zone checks, a start
     * date, a colour, and a non-empty time list for whichever timing type is selected. ALL_DAY
     * needs no time list.
     */
    private void validateScheduler(SchedulerJson schedulerJson) {
        validateMandatoryFields(schedulerJson);
        Validate.notNull(schedulerJson.getStartOn(), "startOn");
        Validate.notNull(schedulerJson.getColorId(), "colorId");
        if (schedulerJson.getTimeSchedulingType()
            == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
            Validate.notEmptyList(schedulerJson.getRelativeTimes(), "relativeTimes");
        }
        if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.SPECIFIC_TIME) {
            Validate.notEmptyList(schedulerJson.getSpecificTimes(), "specificTimes");
        }
    }

    /**
     * Opening hours are taken from the prop of the private leader site, not from the scheduler's
     * own zone. When that prop has no opening hours, openinghoursid stays unchanged.
     */
    private void processRelativeHours(DbItfSchedulers sched) {
        AamSite privateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        Optional<DbItfOpeningHours> hoursOpt = dbItfOpeningHoursDao.getForProp(
            privateLeaderSite.getAamProp().getId());
        if (hoursOpt.isPresent()) {
            DbItfOpeningHours dbItfOpeningHours = hoursOpt.get();
            sched.setOpeninghoursid(dbItfOpeningHours.getId());
        }
    }

    /**
     * Yearly rule on an nth weekday of a given month. The recurrence interval, week-in-month code,
     * day code and month code are all required and stored; the concrete dates are expanded only
     * for overlap checking.
     */
    private static void processYearlyWeek(SchedulerJson schedulerJson, DbItfSchedulers sched,
        boolean checkOverlap, List<LocalDate> playDateList) {
        Validate.notNull(schedulerJson.getYearEvery(), "yearEvery");
        Validate.notNull(schedulerJson.getYearlyWeekInMonth(), "yearlyWeekInMonth");
        Validate.notNull(schedulerJson.getDayInWeek(), "dayInWeek");
        Validate.notNull(schedulerJson.getMonth(), "month");
        sched.setYearlyrecure(schedulerJson.getYearEvery());
        sched.setYearlyweekinmonth(schedulerJson.getYearlyWeekInMonth().getCode());
        sched.setYearlydaymask(schedulerJson.getDayInWeek().getCode());
        sched.setYearlymonth(schedulerJson.getMonth().getCode());
        if (checkOverlap) {
            SchedulerServiceUtils.prepareYearlyWeekDay(schedulerJson, playDateList);
        }
    }

    /**
     * Yearly rule on a fixed day of a given month. Unlike the monthly rule, the day value is not
     * range-checked here.
     */
    private static void processYearlySpec(SchedulerJson schedulerJson, DbItfSchedulers sched,
        boolean checkOverlap, List<LocalDate> playDateList) {
        Validate.notNull(schedulerJson.getYearEvery(), "yearEvery");
        Validate.notNull(schedulerJson.getDayInMonth(), DAY_IN_MONTH);
        Validate.notNull(schedulerJson.getMonth(), "month");
        sched.setYearlyrecure(schedulerJson.getYearEvery());
        sched.setYearlydayofmonth(schedulerJson.getDayInMonth());
        sched.setYearlymonth(schedulerJson.getMonth().getCode());
        if (checkOverlap) {
            SchedulerServiceUtils.prepareYearlySpecific(schedulerJson, playDateList);
        }
    }

    /**
     * Monthly rule on an nth weekday. The week-in-month code, month interval and day code are all
     * required and stored on sched.
     */
    private static void processRepeatMonthlyWeek(SchedulerJson schedulerJson,
        DbItfSchedulers sched, boolean checkOverlap, List<LocalDate> playDateList) {
        Validate.notNull(schedulerJson.getMonthlyWeekInMonth(), "monthlyWeekInMonth");
        Validate.notNull(schedulerJson.getMonthEvery(), "monthEvery");
        Validate.notNull(schedulerJson.getDayInWeek(), "dayInWeek");
        sched.setMonthlyweekinmonth(schedulerJson.getMonthlyWeekInMonth().getCode());
        sched.setMonthlyrecure(schedulerJson.getMonthEvery());
        sched.setMonthlydaymask(schedulerJson.getDayInWeek().getCode());
        if (checkOverlap) {
            SchedulerServiceUtils.prepareMonthlyWeekDay(schedulerJson, playDateList);
        }
    }

    /**
     * Monthly rule on a fixed day. Accepted day values are 1 to 31 and also -1: for example 15 and
     * -1 pass, while 0 and 32 raise an invalid-value error naming dayInMonth.
     */
    private static void processRepeatMonthlySpec(SchedulerJson schedulerJson,
        DbItfSchedulers sched, boolean checkOverlap, List<LocalDate> playDateList) {
        Validate.notNull(schedulerJson.getDayInMonth(), DAY_IN_MONTH);
        Validate.notNull(schedulerJson.getMonthEvery(), "monthEvery");
        if ((schedulerJson.getDayInMonth() >= 1 && schedulerJson.getDayInMonth() <= 31)
            || schedulerJson.getDayInMonth() == -1) {
            sched.setMonthlydayinmonth(schedulerJson.getDayInMonth());
            sched.setMonthlyrecure(schedulerJson.getMonthEvery());
            if (checkOverlap) {
                SchedulerServiceUtils.prepareMonthlySpecific(schedulerJson, playDateList);
            }
        } else {
            throw AxisErrorException.reportInvalidValue(DAY_IN_MONTH,
                "Allowed values are 1-31 or -1");
        }
    }

    /**
     * Weekly rule: the interval is required and the chosen weekdays become a mask. dayilyrecure
     * holds the DAILY_WORKING_DAYS code when the request asks for working-day recurrence and 0
     * otherwise, so that field is reused here as a flag for weekly schedulers.
     */
    private static void processRepeatWeekly(SchedulerJson schedulerJson, DbItfSchedulers sched,
        boolean checkOverlap, List<LocalDate> playDateList) {
        Validate.notNull(schedulerJson.getWeekEvery(), "weekEvery");
        sched.setWeeklyrecure(schedulerJson.getWeekEvery());

        sched.setWeeklydaymask(toDayMask(schedulerJson));
        if (schedulerJson.getDailyRecurrencesType() != null && schedulerJson
            .getDailyRecurrencesType().equals(DailyRecurrencesEnum.WORKING_DAYS)) {
            sched.setDayilyrecure(DbitfESchedulerRepeatType.DAILY_WORKING_DAYS.getCode());
        } else {
            sched.setDayilyrecure(0);
        }
        if (checkOverlap) {
            SchedulerServiceUtils.prepareWeekly(schedulerJson, playDateList);
        }
    }

    /**
     * Daily rule every N days. Validate.notNull rejects a missing dayEvery first, so the fallback
     * of 1 is reached only if that validation lets null through.
     */
    private static void processRepeatDaily(SchedulerJson schedulerJson, DbItfSchedulers sched,
        boolean checkOverlap, List<LocalDate> playDateList) {
        Validate.notNull(schedulerJson.getDayEvery(), "dayEvery");
        sched.setDayilyrecure(
            schedulerJson.getDayEvery() != null ? schedulerJson.getDayEvery() : 1);
        if (checkOverlap) {
            SchedulerServiceUtils.prepareDaily(schedulerJson, playDateList);
        }
    }

    /**
     * Working-days rule: no fields are stored beyond the repeat type, and dates are expanded only
     * for overlap checking.
     */
    private static void processRepeatWorkingDays(SchedulerJson schedulerJson, boolean checkOverlap,
        List<LocalDate> playDateList) {
        if (checkOverlap) {
            SchedulerServiceUtils.prepareWorkingDays(schedulerJson, playDateList);
        }
    }

    /**
     * Builds and saves the prop set that a music scheduler points at, reusing the existing set
     * when the scheduler already references one. selector is 1 when autostart is null or true and
     * 0 when it is false. Each requested source becomes a prop set source with a 1-based sequence
     * in request order: sources A, B, C get sequences 1, 2, 3. Existing rows are reused by
     * matching the prop source id, so for a source already in the set the old row id is kept and
     * the row is updated rather than inserted.
     */
    private void prepareMusicSources(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<AamPropSource> aamPropSources) {

        AamPropSet aamPropSet = new AamPropSet();
        if (sched.getExtid() != null && sched.getType()
            .equals(DbitfESchedulerType.AAM_PROP_SET.getCode())) {
            // If the referenced set no longer exists, a fresh one is used and a new id is assigned
            // on save.
            aamPropSet = aamPropSetDao.getOpt(sched.getExtid())
                .orElse(new AamPropSet());
        }
        aamPropSet.setPropid(aamPropSources.getFirst().getPropid());
        aamPropSet.setSelector(
            schedulerJson.getAutostart() == null || Boolean.TRUE.equals(schedulerJson.getAutostart())
                ? 1
                : 0);

        AamPropSet finalAamPropSet = aamPropSet;
        List<AamPropSetSource> aamPropSetSources = IntStream.range(0, aamPropSources.size())
            .mapToObj(index -> {
                AamPropSetSource aamPropSetSource = new AamPropSetSource();
                // For a new prop set there are no rows to reuse, so ids and propsetid stay null
                // until the save.
                if (finalAamPropSet.getPropSetSources() != null) {
                    aamPropSetSource.setId(finalAamPropSet.getPropSetSources().stream()
                        .filter(sourceSet -> sourceSet.getPropsourceid()
                            .equals(aamPropSources.get(index).getId()))
                        .map(AamPropSetSourceBase::getId).findFirst().orElse(null));
                    aamPropSetSource.setPropsetid(finalAamPropSet.getId());
                }
                aamPropSetSource.setPropsourceid(aamPropSources.get(index).getId());
                aamPropSetSource.setSequence(index + 1);
                return aamPropSetSource;
            }).toList();

        // Covers the case where none of the new entries matched an existing row, for example when
        // every source was replaced. An existing row whose source no longer appears in the request
        // gives its id to the first new entry, so that row is updated in place. If several rows
        // qualify, the last one visited wins, because each one overwrites the id.
        if (aamPropSet.getPropSetSources() != null && aamPropSetSources.stream()
            .allMatch(source -> source.getId() == null)) {
            aamPropSet.getPropSetSources().forEach(propSetSource -> {
                if (aamPropSources.stream().noneMatch(
                    source -> propSetSource.getAamPropSource().getSourceid()
                        .equals(source.getSourceid()))) {
                    aamPropSetSources.getFirst().setId(propSetSource.getId());
                }
            });
        }

        aamPropSet.setPropSetSources(aamPropSetSources);

        // Saved before sched takes its id, because extid must refer to a persisted set.
        aamPropSetDao.save(aamPropSet);
        sched.setExtid(aamPropSet.getId());
        sched.setType(DbitfESchedulerType.AAM_PROP_SET.getCode());
    }

    /**
     * Expands each play date and each time pair into concrete intervals and compares them with
     * calendar rows of other schedulers in the same zone that use the same sources. A pair whose
     * start equals its end spans to the same time the next day: on day D the pair 00:00/00:00
     * becomes D 00:00 to D+1 00:00, and 08:00/08:00 becomes D 08:00 to D+1 08:00. The first
     * overlap found throws CONFLICT with the times-overlapped code.
     */
    private void checkOverlapForPlayList(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<LocalDate> playDateList,
        List<List<LocalTime>> playTimeList, List<List<LocalDateTime>> playDateTimeList) {
        playDateList.forEach(date -> playTimeList.forEach(time -> {
            if (date.atTime(time.get(0)).equals(date.atTime(time.get(1)))) {
                playDateTimeList.add(
                    List.of(date.atTime(time.get(0)), date.plusDays(1).atTime(time.get(1))));
            } else {
                playDateTimeList.add(List.of(date.atTime(time.get(0)), date.atTime(time.get(1))));
            }
        }));
        Integer zoneId;
        // Without an explicit zone id, the zone is reached through the scheduler's target: prop
        // set or prop source, then its prop, then the zone whose id is the prop's object id.
        if (schedulerJson.getZoneId() == null && sched.getTypeEnum()
            .equals(DbitfESchedulerType.AAM_PROP_SET)) {
            AamPropSet aamPropSet = aamPropSetDao.get(sched.getExtid());
            AamProp aamProp = aamPropDao.loadPropById(aamPropSet.getPropid());
            zoneId = aamZoneDao.getAamZone(aamProp.getObjectid()).getId();
        } else if (schedulerJson.getZoneId() == null && sched.getTypeEnum()
            .equals(DbitfESchedulerType.AAM_PROP_SOURCE)) {
            AamPropSource aamPropSource =
                aamPropSourceDao.loadPropSource(sched.getExtid());
            AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
            zoneId = aamZoneDao.getAamZone(aamProp.getObjectid()).getId();
        } else {
            zoneId = schedulerJson.getZoneId();
        }

        // These ids are valid here because prepareSources has already written a source id into
        // every request source, including sources created from library items.
        List<Integer> sourceIds = schedulerJson.getSources().stream()
            .map(SchedulerSourceJson::getSourceId).toList();
        List<Integer> schedIds = findSchedulerIdsByZoneAndSources(zoneId, sourceIds);

        // When an existing scheduler is rechecked, its own calendar rows must not count as
        // conflicts, so its id is removed from the list.
        if (sched.getId() != null) {
            schedIds = schedIds.stream().filter(id -> !id.equals(sched.getId()))
                .toList();
        }

        List<DbItfSchedulerCalendar> calendarsToValidate = new ArrayList<>();
        // With no other scheduler matching, the DAO is not called at all and the list stays empty.
        if (!schedIds.isEmpty()) {
            calendarsToValidate = dbItfSchedulerCalendarDao.getBySchedulerIds(schedIds, true);
        }
        // Every stored calendar row is compared with every new interval. A stored row spans from
        // its start time plus its length in minutes.
        calendarsToValidate.forEach(cal -> playDateTimeList.forEach(time -> {
            if (isTimeOverlap(schedulerJson.getCategory(), cal.getStarttime(),
                cal.getStarttime().plusMinutes(cal.getLength()), time.get(0), time.get(1))) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SchedulerExceptionCodes.AXIS_AAM_CALENDAR_TIMES_OVERLAPPED,
                    HttpStatus.CONFLICT.value()));
            }
        }));
    }


    /**
     * Collects the ids of schedulers that point at any prop set or prop source of the zone's prop,
     * querying each kind only when that prop has rows of it.
     */
    private List<Integer> findSchedulersInZone(Integer zoneId) {
        AamProp prop = aamPropDao.loadPropByZone(zoneId);
        List<Integer> schedIds = new ArrayList<>();
        List<Integer> propSetIds = aamPropSetDao.findByPropId(prop.getId()).stream()
            .map(AamPropSetBase::getId).toList();
        if (propSetIds != null && !propSetIds.isEmpty()) {
            schedIds.addAll(dbItfSchedulersDao.loadByPropSetIds(propSetIds).stream()
                .map(DbItfSchedulersBase::getId).toList());
        }

        List<Integer> propSourceIds = aamPropSourceDao.findByPropId(prop.getId()).stream()
            .map(AamPropSourceBase::getId).toList();
        if (propSourceIds != null && !propSourceIds.isEmpty()) {
            schedIds.addAll(dbItfSchedulersDao.loadByPropSourceIds(propSourceIds).stream()
                .map(DbItfSchedulersBase::getId).toList());
        }
        return schedIds;
    }


    /**
     * Maps the schedulers the DAO returns for the zone and source ids to their ids, in the order
     * the DAO returns them.
     */
    private List<Integer> findSchedulerIdsByZoneAndSources(Integer zoneId,
        List<Integer> sourceIds) {
        List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByZoneAndSources(zoneId, sourceIds);

        return schedulers.stream().map(DbItfSchedulersBase::getId).toList();
    }

    /**
     * sched is saved first because its generated id is the key for the colour map, the scheduler
     * event and the time rows. A new scheduler event takes the scheduler's id as its own, starts
     * with step -1 and mode AUTO_RESET, and stores the scheduler's type and extid as its object.
     * An explicit autostart then sets the mode to AUTO_RESET for true or MANUAL_RESET for false.
     * When autostart is null, an existing event keeps its mode.
     */
    private void saveScheduler(SchedulerJson schedulerJson, DbItfSchedulers sched,
        List<AamPropSource> aamPropSources, PrioritySetting prioritySetting) {
        dbItfSchedulersDao.save(sched);

        SchedulerServiceUtils.persistColor(schedulerJson.getColorId(), sched.getId(),
            aamColourDao, aamColourMapDao);

        AamSchedEvent aamSchedEvent = aamSchedEventDao.get(sched.getId());
        if (aamSchedEvent == null) {
            aamSchedEvent = new AamSchedEvent();
            aamSchedEvent.setId(sched.getId());
            aamSchedEvent.setStep(-1);
            aamSchedEvent.setObjecttype(sched.getType());
            aamSchedEvent.setObjectid(sched.getExtid());
            aamSchedEvent.setMode(NetspkEAamSchedMode.AUTO_RESET.getCode());
        }
        if (schedulerJson.getAutostart() != null) {
            Integer mode = Boolean.TRUE.equals(schedulerJson.getAutostart())
                ? NetspkEAamSchedMode.AUTO_RESET.getCode()
                : NetspkEAamSchedMode.MANUAL_RESET.getCode();
            aamSchedEvent.setMode(mode);
        }
        // A queueable scheduler is attached to the default session queue; otherwise any earlier
        // queue link is cleared.
        if (schedulerJson.isQueueable()) {
            AamSessionQueue queue = aamSessionQueueDao.getDefaultQueue();
            aamSchedEvent.setQueueid(queue.getId());
        } else {
            aamSchedEvent.setQueueid(null);
        }
        prepareVisualProfile(schedulerJson, aamSchedEvent);
        aamSchedEventDao.save(aamSchedEvent);

        SchedulerServiceUtils.persistTimes(schedulerJson.getDaySchedulerJson(), sched.getId(),
            dbItfSchedulerTimesDao);

        // The priority group is applied only for the AAM_PROP type code. It runs only when
        // ALLOWED, when fewer than two schedulers use this prop source, and when the first source
        // carries a group: the stored priority is first reset to LOW's lower boundary, then
        // zoneService assigns the requested group for the source's category type.
        if (sched.getType().equals(DbitfESchedulerType.AAM_PROP.getCode())) {
            List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSourceId(
                sched.getExtid());
            SourcePriorityGroup sourcePriority = schedulerJson.getSources().getFirst()
                .getPriorityGroup();
            if (prioritySetting == PrioritySetting.ALLOWED && schedulers.size() < 2
                && sourcePriority != null) {
                AamPropSource aamPropSource = aamPropSources.get(0);
                aamPropSource.setPriority(SourcePriorityGroup.LOW.lowerBoundary());
                aamPropSourceDao.saveAamPropSource(aamPropSource);
                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(
                    aamPropSource.getSourceid());
                zoneService.setPriorityGroup(aamPropSource.getId(), sourcePriority,
                    aamDevSource.getAamCategory().getTypeEnum());
            }
        }
    }

    /**
     * Copies the text profile id and its enabled state to the event, using DEFAULT when the
     * request leaves the state unset, and then stores or updates any custom text through the
     * shared helper.
     */
    private void prepareVisualProfile(SchedulerJson schedulerJson,
        AamSchedEvent aamShedEvent) {
        aamShedEvent.setTextprofileid(schedulerJson.getVisualProfileId());
        aamShedEvent.setTextEnableEnum(schedulerJson.getVisualProfileEnabled() != null
            ? schedulerJson.getVisualProfileEnabled()
            : NetspkEAamDefaultBool.DEFAULT);
        SchedulerServiceUtils.updateAamTextSource(schedulerJson.getCustomText(), aamShedEvent,
            aamTextSourceDao);
    }

    /**
     * For a new scheduler (no id), each source given only as a library item is checked on disk.
     * The path is the library root path, a backslash, then the item path. The file must exist, be
     * reported readable and yield a successful read; otherwise NOT_FOUND is raised with the item
     * id and the path. A zone id, when given, must name a CONTENT zone, or the request fails with
     * UNPROCESSABLE_ENTITY.
     */
    private void validateMandatoryFields(SchedulerJson schedulerJson) {
        if (schedulerJson.getId() == null) {
            schedulerJson.getSources().forEach(sourceJson -> {
                if (sourceJson.getSourceId() == null && sourceJson.getLibraryItem() != null
                    && sourceJson.getLibraryItem().getId()
                    != null) {
                    AamLibraryItem itemToTest = aamLibraryItemDao.findItemWithLibraryById(
                        sourceJson.getLibraryItem().getId());
                    String path = itemToTest.getAamLibrary().getRootpath();
                    path += "\\" + itemToTest.getPath();
                    File fileToTest = new File(path);
                    if (!fileToTest.exists() || !fileToTest.canRead() || !canRead(fileToTest)) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                            SchedulerExceptionCodes.AXIS_AAM_LIBRARY_ITEM_MISSING,
                            HttpStatus.NOT_FOUND.value(), sourceJson.getLibraryItem().getId(),
                            path));
                    }
                }
            });
        }
        if (schedulerJson.getZoneId() != null) {
            if (aamZoneDao.getAamZone(schedulerJson.getZoneId(), NetspkEAamZoneType.CONTENT)
                == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    SchedulerExceptionCodes.AXIS_AAM_MUST_BE_CONTENT,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
            }
        }
    }

    /**
     * Rejects any year after 2099 and any date before the given floor; a start equal to the floor
     * is accepted. Callers pass today or, for an update, an earlier stored start.
     */
    private void validateStartDate(LocalDate startDate, LocalDate now) {
        if (startDate.getYear() > 2099 || startDate.isBefore(now)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                SchedulerExceptionCodes.AXIS_AAM_INVALID_START_DATE,
                HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
    }

    /**
     * Opens the file and reads one byte, so a file the OS lists but cannot open counts as
     * unreadable. An empty file reads -1 without an exception and still counts as readable.
     */
    private boolean canRead(File fileToTest) {
        try {
            try (var fileInputStream = new java.io.FileInputStream(fileToTest)) {
                fileInputStream.read();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Creates a scheduler with no template exceptions and with the past-date check enabled. Like
     * the other retryable writers, it is retried on SaveException with the attempt count and delay
     * read from the datasource retry properties.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public SchedulerJson createScheduler(SchedulerJson schedulerJson) {
        return createScheduler(schedulerJson, null, true);
    }

    /**
     * Resolves or creates the prop sources, persists a new entity with priority setting ALLOWED
     * and overlap checking only for music, and returns the stored state reloaded through
     * getScheduler. A non-null exceptions list removes those template exception dates from the
     * overlap check.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public SchedulerJson createScheduler(SchedulerJson schedulerJson,
        List<AamTmplZoneException> exceptions, boolean checkPastRequired) {
        List<AamPropSource> aamPropSources = prepareSources(schedulerJson, checkPastRequired);

        DbItfSchedulers sched = new DbItfSchedulers();
        persistScheduler(schedulerJson, sched, aamPropSources, PrioritySetting.ALLOWED,
            schedulerJson.getCategory().equals(NetspkEAamSourceCategory.MUSIC), true, exceptions);
        return getScheduler(sched.getId());
    }

    /**
     * Prepares a request for persistence: the zone id is mandatory and the source checks run. The
     * past-date check runs only when asked, so overlap dry runs accept past starts. Library-item
     * sources are turned into real sources and their ids are written back into the request object,
     * which later steps read.
     */
    private List<AamPropSource> prepareSources(SchedulerJson schedulerJson,
        boolean checkPastRequired) {
        Validate.notNull(schedulerJson.getZoneId(), "zoneId");
        validateMandatoryFields(schedulerJson);
        if (checkPastRequired) {
            validateStartDate(schedulerJson.getStartOn(), LocalDate.now());
        }

        // Loaded once and shared by both loops below.
        AamZone aamZone = aamZoneDao.getAamZone(schedulerJson.getZoneId());

        schedulerJson.getSources().forEach(schedulerSourceJson -> {
            Integer sourceId;
            if (schedulerSourceJson.getSourceId() != null) {
                sourceId = schedulerSourceJson.getSourceId();
            } else {
                sourceId = singleFileIntermediateService.createSrcIfNotExists(
                    schedulerSourceJson.getLibraryItem(), aamZone, schedulerJson.getCategory());
            }
            schedulerSourceJson.setSourceId(sourceId);
        });

        // A zone without a prop gets one before any prop source is created, because new prop
        // sources need the prop's id.
        if (aamZone.getAamProp() == null) {
            aamZone.setAamProp(new AamProp());
            aamZoneDao.save(aamZone);
            PropCategoryUtil.createAndSaveProp(aamZone, aamPropDao, aamPropCategoryDao,
                aamCategoryDao);
        }
        List<AamPropSource> aamPropSources = new ArrayList<>();

        schedulerJson.getSources().forEach(schedulerSourceJson -> {
            Integer sourceId = schedulerSourceJson.getSourceId();
            // An existing prop source for this zone and source is reused; otherwise one is created
            // with the requested priority group, or LOW when none is given.
            AamPropSource aamPropSource = aamPropSourceDao.findByZoneAndSource(aamZone.getId(),
                    sourceId)
                .orElseGet(() -> createAamPropSource(aamZone.getAamProp().getId(), sourceId,schedulerSourceJson.getPriorityGroup(), schedulerJson.getCategory()));
            aamPropSources.add(aamPropSource);

        });

        return aamPropSources;
    }

    /**
     * Only music intervals with a non-zero stored length can conflict; every other case returns
     * false. The test is strict, so intervals that only touch do not overlap: stored 10:00-11:00
     * against new 11:00-12:00 gives false, and against 10:30-11:30 gives true.
     */
    private boolean isTimeOverlap(NetspkEAamSourceCategory category, LocalDateTime oldTimeStart,
        LocalDateTime oldTimeEnd, LocalDateTime newTimeStart, LocalDateTime newTimeEnd) {
        if (category.equals(NetspkEAamSourceCategory.MUSIC) && !oldTimeStart.isEqual(
            oldTimeEnd)) {
            return oldTimeStart.isBefore(newTimeEnd) && oldTimeEnd.isAfter(newTimeStart);
        }
        return false;
    }

    /**
     * Day schedulers are stored entirely by the shared utility, and the result is read back so the
     * caller receives stored values such as the generated id.
     */
    @Override
    public DaySchedulerJson createDayScheduler(DaySchedulerJson daySchedulerJson) {
        DbItfSchedulers sched = new DbItfSchedulers();
        SchedulerServiceUtils.persistScheduler(daySchedulerJson, sched, dbItfSchedulersDao,
            aamSchedEventDao, aamSessionQueueDao, dbItfSchedulerTimesDao, aamColourDao,
            aamColourMapDao, aamTextSourceDao);

        return getDayScheduler(sched.getId());
    }

    /**
     * Updates an existing scheduler. The earliest allowed new start is the earlier of its stored
     * start and today: with a stored start three days ago, a new start three days ago is accepted
     * but four days ago is rejected. Prop set schedulers re-resolve every requested source. Prop
     * source schedulers keep their prop source unless the request changes or omits the source id,
     * in which case the scheduler row is deleted, started is reset, and the new source is resolved
     * before persisting. The priority setting is NOT_ALLOWED, so updates never reset priority
     * groups.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public void updateScheduler(int schedulerId, SchedulerJson schedulerJson) {
        DbItfSchedulers sched = dbItfSchedulersDao.load(schedulerId);
        LocalDate date = sched.getStartdate().toLocalDate().isBefore(LocalDate.now())
            ? sched.getStartdate().toLocalDate()
            : LocalDate.now();
        validateStartDate(schedulerJson.getStartOn(), date);
        List<AamPropSource> aamPropSources = new ArrayList<>();

        if (sched.getType().equals(DbitfESchedulerType.AAM_PROP_SET.getCode())) {
            AamPropSet aamPropSet = aamPropSetDao.get(sched.getExtid());
            AamProp aamProp = aamPropDao.loadPropById(aamPropSet.getPropid());
            schedulerJson.getSources().forEach(source -> {
                // The prop's object id is the zone id here, matching the getAamZone call on the
                // same value further down.
                AamPropSource aamPropSource = aamPropSourceDao.findByZoneAndSource(
                        aamProp.getObjectid(), source.getSourceId())
                    .orElseGet(() -> createAamPropSource(aamProp.getId(), source.getSourceId(), source.getPriorityGroup(), schedulerJson.getCategory()));
                aamPropSources.add(aamPropSource);
            });
        } else {
            AamPropSource aamPropSource =
                aamPropSourceDao.loadPropSource(sched.getExtid());
            AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
            int originSrcId = aamPropSource.getSourceid();
            SchedulerSourceJson schedulerSourceJson = schedulerJson.getSources().get(0);
            if (schedulerSourceJson.getSourceId() == null || !schedulerSourceJson.getSourceId()
                .equals(originSrcId)) {

                dbItfSchedulersDao.delete(schedulerId);
                sched.setStarted(false);
                // When neither a source id nor a library item is given, the lookup runs with
                // source id 0.
                int sourceId = 0;
                if (schedulerSourceJson.getSourceId() != null) {
                    sourceId = schedulerSourceJson.getSourceId();
                }
                AamZone aamZone = aamZoneDao.getAamZone(aamProp.getObjectid());
                // A library item takes precedence over a source id given in the same request.
                if (schedulerSourceJson.getLibraryItem() != null
                    && schedulerSourceJson.getLibraryItem().getId() != null) {
                    sourceId = singleFileIntermediateService.createSrcIfNotExists(
                        schedulerSourceJson.getLibraryItem(), aamZone, schedulerJson.getCategory());
                }
                int finalSourceId = sourceId;
                aamPropSource = aamPropSourceDao.findByZoneAndSource(aamProp.getObjectid(),
                        finalSourceId)
                    .orElseGet(
                        () -> createAamPropSource(aamProp.getId(), finalSourceId, schedulerSourceJson.getPriorityGroup(), schedulerJson.getCategory()));
            }

            aamPropSources.add(aamPropSource);
        }
        persistScheduler(schedulerJson, sched, aamPropSources,
            PrioritySetting.NOT_ALLOWED,
            schedulerJson.getCategory().equals(NetspkEAamSourceCategory.MUSIC), true);
    }

    /**
     * Day scheduler updates are delegated entirely to the shared utility, which receives the same
     * DAOs as for creation.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public void updateDayScheduler(int schedulerId, DaySchedulerJson daySchedulerJson) {
        SchedulerServiceUtils.updateScheduler(daySchedulerJson, schedulerId, dbItfSchedulersDao,
            aamSchedEventDao, aamSessionQueueDao, dbItfSchedulerTimesDao, aamColourDao,
            aamColourMapDao, aamTextSourceDao);
    }

    /**
     * Creates and saves a prop source at once so that its id is available to the caller. A null
     * priority group falls back to LOW, and the numeric priority comes from
     * sourcePriorityGroupService for that group and category.
     */
    private AamPropSource createAamPropSource(Integer propId, Integer sourceId,
        SourcePriorityGroup sourcePriorityGroup, NetspkEAamSourceCategory category) {
        SourcePriorityGroup priorityGroup = sourcePriorityGroup != null ? sourcePriorityGroup : SourcePriorityGroup.LOW;
        AamPropSource aamPropSourceTemp = new AamPropSource();
        aamPropSourceTemp.setPropid(propId);
        aamPropSourceTemp.setSourceid(sourceId);
        aamPropSourceTemp.setPriority(sourcePriorityGroupService.newPriority(priorityGroup, category));
        aamPropSourceDao.saveAamPropSource(aamPropSourceTemp);
        return aamPropSourceTemp;
    }

    /**
     * Loads the scheduler and assembles its full JSON, including sources, colours, times and
     * calendar data, through the shared transformer.
     */
    @Override
    public SchedulerJson getScheduler(int schedulerId) {
        DbItfSchedulers dbItfScheduler = dbItfSchedulersDao.load(schedulerId);
        return SchedulerServiceUtils.transformToJson(dbItfScheduler,
            aamPropSourceDao, aamPropDao, aamSchedEventDao, aamDevSourceDao, aamPlaylistItemDao,
            aamLibraryItemDao, aamColourMapDao, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao,
            aamColourDao, aamPropSetDao, aamTemporaryDao, aamTmplBindDao);
    }

    @Override
    public DaySchedulerJson getDayScheduler(int schedulerId) {
        DbItfSchedulers dbItfScheduler = dbItfSchedulersDao.load(schedulerId);
        return SchedulerServiceUtils.transformToDayJson(dbItfScheduler, aamSchedEventDao,
            dbItfSchedulerTimesDao, aamColourMapDao, aamColourDao);
    }

    @Override
    public List<DaySchedulerJson> getDaySchedulers() {
        // Every scheduler row is converted, including those created through createScheduler, not
        // only day schedulers.
        List<DbItfSchedulers> dbItfSchedulers = dbItfSchedulersDao.load();
        return dbItfSchedulers.stream().map(
            dbItfScheduler -> SchedulerServiceUtils.transformToDayJson(dbItfScheduler,
                aamSchedEventDao, dbItfSchedulerTimesDao, aamColourMapDao, aamColourDao)).toList();
    }

    /**
     * Adds the code of each flagged day, including the holiday flag, into one integer. A null flag
     * counts as not selected, and no flags give 0.
     */
    private static int toDayMask(SchedulerJson schedulerJson) {
        int mask = 0;
        if (Boolean.TRUE.equals(schedulerJson.getOnMon())) {
            mask += DbitfESchedulerDay.MONDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnTue())) {
            mask += DbitfESchedulerDay.TUESDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnWed())) {
            mask += DbitfESchedulerDay.WEDNESDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnThu())) {
            mask += DbitfESchedulerDay.THURSDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnFri())) {
            mask += DbitfESchedulerDay.FRIDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnSat())) {
            mask += DbitfESchedulerDay.SATURDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnSun())) {
            mask += DbitfESchedulerDay.SUNDAY.getCode();
        }
        if (Boolean.TRUE.equals(schedulerJson.getOnHol())) {
            mask += DbitfESchedulerDay.HOLIDAY.getCode();
        }
        return mask;
    }

    @Override
    public UnpagedCollectionWrapper<EventJson> getEvents(Integer zoneId,
        Integer sourceId, LocalDateTime from, LocalDateTime to, boolean toExcluding,
        boolean fromExcluding, NetspkEAamSourceCategory category) {
        // Wraps the same list getEventsList returns, with no paging applied.
        return new UnpagedCollectionWrapper<>(
            getEventsList(zoneId, sourceId, from, to, toExcluding, fromExcluding, category));
    }

    /**
     * Loads calendar rows in the window and converts them to events. A missing bound defaults to
     * one week before now for from and one week after now for to. An event is marked single when
     * its scheduler does not repeat (repeat type 0) and has exactly one time row; this loads the
     * scheduler and its times once per event. Library items are attached next, then colours.
     */
    @Override
    public List<EventJson> getEventsList(Integer zoneId, Integer sourceId, LocalDateTime from,
        LocalDateTime to, boolean toExcluding, boolean fromExcluding,
        NetspkEAamSourceCategory category) {
        if (from == null) {
            from = LocalDateTime.now().plusWeeks(-1);
        }
        if (to == null) {
            to = LocalDateTime.now().plusWeeks(1);
        }
        List<DbItfSchedulerCalendar> calendars = dbItfSchedulerCalendarDao.selectEvents(zoneId,
            sourceId, from, to, toExcluding, fromExcluding, category, null);
        List<EventJson> events = calendars.stream().map(SchedulerServiceUtils::eventsToJson)
            .toList();
        for (EventJson event : events) {
            event.setSingleEvent(
                dbItfSchedulersDao.load(event.getSchedulerId()).getRepeattype() == 0
                    && dbItfSchedulerTimesDao.loadBySchedId(
                    event.getSchedulerId()).size() == 1);
        }
        attachLibItemAndDurationIdForPlayfiles(events, calendars);
        attachColors(events);
        return events;
    }

    /**
     * Pairs each event with the calendar row that has the same id; an event without a match is
     * left unchanged.
     */
    private void attachLibItemAndDurationIdForPlayfiles(List<EventJson> events,
        List<DbItfSchedulerCalendar> calendars) {
        for (EventJson event : events) {
            DbItfSchedulerCalendar calendar = calendars.stream()
                .filter(calendarCandidate -> Objects.equals(calendarCandidate.getId(), event.getId()))
                .findFirst()
                .orElse(null);
            if (calendar != null) {
                attachLibItemIdAndDurationForPlayfile(calendar, event);
            }
        }
    }

    /**
     * A prop source scheduler has one source, so its library item goes on the event's first
     * source. For a prop set, each set source is matched to the event source with the same source
     * id, and set sources with no matching event source are skipped.
     */
    private void attachLibItemIdAndDurationForPlayfile(DbItfSchedulerCalendar event,
        EventJson eventJson) {
        if (event.getScheduler().getAamPropSource() != null) {
            AamDevSource aamDevSource = event.getScheduler().getAamPropSource().getSource();
            LibraryItemJson libraryItemJson = singleFileIntermediateService.prepareLibraryItemJson(
                aamDevSource);
            eventJson.getSources().get(0).setLibraryItem(libraryItemJson);
        } else {
            event.getScheduler().getAamPropSet().getPropSetSources().forEach(aamPropSetSource -> {
                AamDevSource aamDevSource = aamPropSetSource.getAamPropSource().getSource();
                LibraryItemJson libraryItemJson = singleFileIntermediateService.prepareLibraryItemJson(
                    aamDevSource);
                Optional<EventSourceJson> sourceJsonOpt = eventJson.getSources().stream()
                    .filter(eventSourceJson -> eventSourceJson.getSourceId()
                        .equals(aamPropSetSource.getAamPropSource().getSourceid())).findFirst();
                sourceJsonOpt.ifPresent(
                    eventSourceJson -> eventSourceJson.setLibraryItem(libraryItemJson));
            });
        }
    }


    /**
     * Edits one calendar row under REPEATABLE_READ isolation. The request is turned into a partial
     * row, and any gaps are filled from the stored row. The colour falls back to the one in effect
     * before the edit. Then the overlap check runs and the row is either treated as an exception
     * or restored.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public void updateEvent(int eventId, EventJson eventJson) {
        // Equal from and to at midnight mean a whole day: from and to both at 00:00 become to at
        // 00:00 the next day, a length of 1440 minutes.
        if (eventJson.getFrom() != null && eventJson.getTo() != null && eventJson.getFrom()
            .equals(eventJson.getTo())
            && eventJson.getFrom().getHour() == 0 && eventJson.getFrom().getMinute() == 0) {
            eventJson.setTo(eventJson.getTo().plusDays(1));
        }

        eventJson.setId(eventId);
        DbItfSchedulerCalendar newCalendar = jsonToEvent.apply(eventJson);

        DbItfSchedulerCalendar oldCalendar = dbItfSchedulerCalendarDao.getById(eventId);
        fillEmpty(newCalendar, oldCalendar);

        Integer oldColourId = getEffectiveColourId(eventId, oldCalendar.getSchedulerid());
        // Without a colour id in the request, the colour in effect before the edit is kept.
        Integer newColourId = eventJson.getColorId() != null ? eventJson.getColorId() : oldColourId;

        DbItfSchedulers scheduler = dbItfSchedulersDao.load(newCalendar.getSchedulerid());

        // Runs against the request's raw from and to, before any write, so a conflicting edit
        // changes nothing.
        checkEventFromSeriesOverlap(eventJson, scheduler, oldCalendar);

        // The row is already an exception. If the edit makes it match a deleted, non-exception row
        // of the same scheduler in start, length, name and colour, the edit returns the event to
        // its original state. The exception row and its calendar colour map are then removed, and
        // the original row is undeleted. Otherwise the exception row is simply updated.
        if (Boolean.TRUE.equals(oldCalendar.getException())) {
            List<DbItfSchedulerCalendar> similarCalendars = dbItfSchedulerCalendarDao.getSimilarCalendars(
                newCalendar, newColourId);
            similarCalendars = similarCalendars.stream().filter(similarCalendar -> isSameForExceptionDeletion(newCalendar, newColourId, similarCalendar, getEffectiveColourId(similarCalendar), scheduler.getName()
            )).filter(similarCalendar -> !similarCalendar.getException())
                .filter(DbItfSchedulerCalendarBase::getDeleted).toList();
            if (!similarCalendars.isEmpty()) {
                dbItfSchedulerCalendarDao.delete(eventId);
                AamColourMap aamColourMap = null;
                try {
                    aamColourMap = aamColourMapDao.getCalendarColorMap(eventId);
                } catch (NoRecordException ignore) {
                }
                if (aamColourMap != null) {
                    aamColourMapDao.delete(aamColourMap.getId());
                }
                if (similarCalendars.size() > 1) {
                    log.warn("found multiple similar calndars of ids: " + similarCalendars.stream()
                        .map(calendar -> calendar.getId().toString()).collect(Collectors.joining(", ")));
                }
                // When several rows match, only the first one found is undeleted; the others stay
                // deleted and are listed in the warning.
                similarCalendars.get(0).setDeleted(false);
                dbItfSchedulerCalendarDao.update(similarCalendars.get(0));
            } else {
                dbItfSchedulerCalendarDao.update(newCalendar);
                processColorsUpdate(eventJson, newCalendar);
            }
        } else {
            // A regular row that was changed becomes an exception with its own calendar colour
            // map. The original is inserted as a new deleted row, with its id cleared so create
            // assigns a new one, which later lets an edit back restore it. An edit that changes
            // nothing writes nothing.
            if (!isSameForExceptionDeletion(newCalendar, newColourId, oldCalendar, oldColourId, scheduler.getName())) {
                newCalendar.setException(true);
                dbItfSchedulerCalendarDao.update(newCalendar);
                AamColourMap colourMap = new AamColourMap();
                colourMap.setColourid(newColourId);
                colourMap.setObjectid(newCalendar.getId());
                colourMap.setType(NetspkEAamColouringType.CALENDAR.getCode());
                colourMap.setObjecttype(-1);
                aamColourMapDao.save(colourMap);
                oldCalendar.setId(null);
                oldCalendar.setDeleted(true);

                dbItfSchedulerCalendarDao.create(oldCalendar);
            }
        }
    }

    /**
     * Checks the new from and to against other calendar rows for the scheduler's zone and source,
     * passing the event's own id to the DAO. The check is skipped unless both bounds are given,
     * and a conflict throws CONFLICT.
     */
    private void checkEventFromSeriesOverlap(EventJson eventJson, DbItfSchedulers scheduler,
        DbItfSchedulerCalendar oldCalendar) {
        Integer zoneId = dbItfSchedulersDao.getZoneId(scheduler.getId());
        Integer srcId = dbItfSchedulersDao.getSourceId(scheduler.getId(), scheduler.getTypeEnum());
        if (eventJson.getFrom() != null && eventJson.getTo() != null
            && dbItfSchedulerCalendarDao.isOverlapped(oldCalendar.getId(), zoneId, srcId,
            eventJson.getFrom(), eventJson.getTo())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                SchedulerExceptionCodes.AXIS_AAM_CALENDAR_TIMES_OVERLAPPED,
                HttpStatus.CONFLICT.value()));
        }
    }

    /**
     * A colour set on the calendar row wins over the scheduler's colour; with neither present the
     * request fails with status 500 and the calendar id.
     */
    private Integer getEffectiveColourId(DbItfSchedulerCalendar calendar) {
        if (calendar.getColourMap() != null) {
            return calendar.getColourMap().getColourid();
        }
        if (calendar.getScheduler() != null && calendar.getScheduler().getColourMap() != null) {
            return calendar.getScheduler().getColourMap().getColourid();
        }
        throw new AxisErrorException(
            ExceptionCodesUtils.prepareAxisErrorResponse(
                SchedulerExceptionCodes.AXIS_AAM_CALENDAR_NO_COLOUR, 500, calendar.getId()));
    }

    /**
     * Same precedence as the entity-based overload, but looked up through the DAO by event and
     * scheduler id. A NoRecordException counts as no calendar colour, and the error carries both
     * ids.
     */
    private Integer getEffectiveColourId(int eventId, int schedulerId) {
        AamColourMap optCalendarMap = null;
        try {
            optCalendarMap = aamColourMapDao.getCalendarColorMap(eventId);
        } catch (NoRecordException ignore) {
        }
        if (optCalendarMap != null) {
            return optCalendarMap.getColourid();
        }
        Optional<AamColourMap> optSchedulerMap = aamColourMapDao.getSchedulerColorMap(schedulerId);
        if (optSchedulerMap.isPresent()) {
            return optSchedulerMap.get().getColourid();
        }
        throw new AxisErrorException(
            ExceptionCodesUtils.prepareAxisErrorResponse(
                SchedulerExceptionCodes.AXIS_AAM_CALENDAR_SCHED_NO_COLOUR, 500, eventId,
                schedulerId));
    }

    /**
     * A null colour in the request leaves colours untouched. An existing calendar colour map is
     * updated in place; otherwise a CALENDAR map with object type -1 is created for the event's
     * id.
     */
    private void processColorsUpdate(EventJson eventJson, DbItfSchedulerCalendar calendar) {

        Integer newColourId = eventJson.getColorId();
        if (newColourId == null) {
            return;
        }
        AamColourMap oldCalendarColourMap = null;
        try {
            oldCalendarColourMap = aamColourMapDao.getCalendarColorMap(calendar.getId());
        } catch (NoRecordException ignore) {
        }
        Integer oldCalendarColourId = null;
        if (oldCalendarColourMap != null) {
            oldCalendarColourId = oldCalendarColourMap.getColourid();
        }

        if (oldCalendarColourId != null) {
            oldCalendarColourMap.setColourid(eventJson.getColorId());
            aamColourMapDao.save(oldCalendarColourMap);
        } else {
            AamColourMap colourMap = new AamColourMap();
            colourMap.setColourid(eventJson.getColorId());
            colourMap.setObjecttype(-1);
            colourMap.setObjectid(eventJson.getId());
            colourMap.setType(NetspkEAamColouringType.CALENDAR.getCode());
            aamColourMapDao.save(colourMap);
        }
    }


    /**
     * Two rows count as the same event when their colours, start times, lengths and effective
     * names all match. Both rows must belong to the same scheduler, otherwise
     * UnsupportedOperationException is thrown. Colour is compared first, so rows that differ in
     * colour return false before the scheduler check runs.
     */
    private boolean isSameForExceptionDeletion(DbItfSchedulerCalendar calendar1, int colourId1,
        DbItfSchedulerCalendar calendar2, int colourId2, String schedulerName) {
        if (colourId1 != colourId2) {
            return false;
        }

        if (!Objects.equals(calendar1.getSchedulerid(), calendar2.getSchedulerid())) {
            throw new UnsupportedOperationException(
                "Only events of the same scheduler can be compared in this methosd");
        }
        if (compareStartTime(calendar1, calendar2)) {
            return false;
        }

        if (compareLength(calendar1, calendar2)) {
            return false;
        }

        return compareNames(calendar1, calendar2, schedulerName);
    }

    /**
     * Returns true when the start times differ, including when exactly one of them is null; a true
     * result makes the caller report the rows as different.
     */
    private static boolean compareStartTime(DbItfSchedulerCalendar calendar1,
        DbItfSchedulerCalendar calendar2) {
        if (
            (calendar1.getStarttime() == null && calendar2.getStarttime() != null)
                ||
                (calendar1.getStarttime() != null && calendar2.getStarttime() == null)
        ) {
            return true;
        }

        return !calendar1.getStarttime().equals(calendar2.getStarttime());
    }

    /**
     * Returns true when the lengths in minutes differ, with the same treatment of a single null as
     * the start time comparison.
     */
    private static boolean compareLength(DbItfSchedulerCalendar calendar1,
        DbItfSchedulerCalendar calendar2) {
        if (
            (calendar1.getLength() == null && calendar2.getLength() != null)
                ||
                (calendar1.getLength() != null && calendar2.getLength() == null)
        ) {
            return true;
        }
        return !calendar1.getLength().equals(calendar2.getLength());
    }

    /**
     * A missing row name falls back to the scheduler's name, so a row named "Morning" equals an
     * unnamed row of a scheduler named "Morning". When both names are still null, they count as
     * equal.
     */
    private static boolean compareNames(DbItfSchedulerCalendar calendar1,
        DbItfSchedulerCalendar calendar2, String schedulerName) {
        String calendar1Name = calendar1.getName();
        String calendar2Name = calendar2.getName();
        if (calendar1Name == null) {
            calendar1Name = schedulerName;
        }
        if (calendar2Name == null) {
            calendar2Name = schedulerName;
        }
        if (
            (calendar1Name != null && calendar2Name == null)
                ||
                (calendar1Name == null && calendar2Name != null)
        ) {
            return false;
        }
        if (calendar1Name == null) {
            return true;
        }

        return calendar1Name.equals(calendar2Name);
    }

    /**
     * Copies only fields that are null on the new row, so values from the request win. The name is
     * not among the copied fields, so a null name stays null and compareNames falls back to the
     * scheduler name.
     */
    private void fillEmpty(DbItfSchedulerCalendar calendar, DbItfSchedulerCalendar oldCalendar) {
        if (calendar.getScheduler() == null) {
            calendar.setScheduler(oldCalendar.getScheduler());
        }
        if (calendar.getId() == null) {
            calendar.setId(oldCalendar.getId());
        }
        if (calendar.getLength() == null) {
            calendar.setLength(oldCalendar.getLength());
        }
        if (calendar.getStarttime() == null) {
            calendar.setStarttime(oldCalendar.getStarttime());
        }
        if (calendar.getSchedulerid() == null) {
            calendar.setSchedulerid(oldCalendar.getSchedulerid());
        }
        if (calendar.getTimeid() == null) {
            calendar.setTimeid(oldCalendar.getTimeid());
        }
        if (calendar.getDeleted() == null) {
            calendar.setDeleted(oldCalendar.getDeleted());
        }
        if (calendar.getException() == null) {
            calendar.setException(oldCalendar.getException());
        }
    }

    /**
     * Scheduler colour maps are fetched in one query for the distinct scheduler ids. A calendar
     * colour map is looked up per event and, when present, overrides the scheduler colour. An
     * event with neither fails the whole call with status 500 and NO_COLOUR_MAP.
     */
    private void attachColors(List<EventJson> events) {
        Collection<Integer> schedulerIds = events.stream().map(EventJson::getSchedulerId)
            .collect(Collectors.toSet());
        List<AamColourMap> schedulerColorMaps = aamColourMapDao.getSchedulerColorMaps(
            schedulerIds);
        for (EventJson eventJson : events) {
            AamColourMap calendarColourMap = null;
            try {
                calendarColourMap = aamColourMapDao.getCalendarColorMap(eventJson.getId());
            } catch (NoRecordException ignore) {
            }
            if (calendarColourMap != null) {
                addColour(eventJson, calendarColourMap);
                continue;
            }

            int schedulerId = eventJson.getSchedulerId();
            Optional<AamColourMap> cmOpt = schedulerColorMaps.stream()
                .filter(m -> m.getObjectid().equals(schedulerId)).findFirst();
            if (cmOpt.isEmpty()) {
                throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                        ServerExceptionCodes.NO_COLOUR_MAP,
                        HttpStatus.INTERNAL_SERVER_ERROR.value(), schedulerId));
            }
            AamColourMap aamColourMap = cmOpt.get();
            addColour(eventJson, aamColourMap);
        }
    }

    /**
     * Sets the colour id together with its RGB value converted to a hex string by the shared
     * utility.
     */
    private void addColour(EventJson eventJson, AamColourMap calendarColourMap) {
        eventJson.setColorId(calendarColourMap.getColourid());
        Integer rgb = calendarColourMap.getColor().getRgb();
        String colorHex = SchedulerServiceUtils.rgbToHexString(rgb);
        eventJson.setColorHex(colorHex);
    }

    /**
     * Delegates the whole deletion, adding only retry on SaveException.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public void deleteScheduler(Integer schedulerId) {
        schedulerIntermediateService.deleteScheduler(schedulerId);
    }

    /**
     * Soft-deletes the calendar row. When its scheduler has no active event left, the scheduler is
     * deleted and all of its calendar rows are removed outright, including the row just marked.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public void deleteEvent(int eventId) {
        DbItfSchedulerCalendar calendar = dbItfSchedulerCalendarDao.getById(eventId);
        calendar.setDeleted(true);
        dbItfSchedulerCalendarDao.update(calendar);
        boolean hasActiveEvents = dbItfSchedulersDao.hasActiveEvent(calendar.getSchedulerid());
        if (!hasActiveEvents) {
            dbItfSchedulersDao.delete(calendar.getSchedulerid());
            List<DbItfSchedulerCalendar> calendars = dbItfSchedulerCalendarDao.getBySchedulerId(
                calendar.getSchedulerid());
            calendars.forEach(
                calendarToDel -> dbItfSchedulerCalendarDao.delete(calendarToDel.getId()));
        }
    }

    /**
     * Uses the same default window as getEventsList, one week either side of now, and wraps the
     * DAO's answer in a result object.
     */
    @Override
    public HasExceptionJson hasExceptions(Integer schedulerId, Integer zoneId, Integer sourceId,
        LocalDateTime from, LocalDateTime to, boolean toExcluding,
        NetspkEAamSourceCategory category) {
        if (from == null) {
            from = LocalDateTime.now().plusWeeks(-1);
        }
        if (to == null) {
            to = LocalDateTime.now().plusWeeks(1);
        }
        Boolean hasExceptions = dbItfSchedulerCalendarDao.hasExceptions(schedulerId, zoneId,
            sourceId, from,
            to, toExcluding, category);
        HasExceptionJson result = new HasExceptionJson();
        result.setHasException(hasExceptions);
        return result;
    }

    /**
     * Runs the overlap pipeline on a separately opened handle with autocommit off, rolls that
     * connection back, and then restores the original autocommit setting. A SQLException is
     * wrapped in IllegalStateException, while an overlap conflict reaches the caller as thrown.
     */
    @Override
    @Retryable(retryFor = SaveException.class,
        maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
        backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
        listeners = "retryLogger")
    public void checkTimesOverlapped(SchedulerJson schedulerJson) {
        try {
            try (Handle handle = dsConf.createHandle()) {
                boolean origAutoCommit = handle.getConnection().getAutoCommit();
                handle.getConnection().setAutoCommit(false);
                checkOverlapInternal(schedulerJson);
                handle.getConnection().rollback();
                handle.getConnection().setAutoCommit(origAutoCommit);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Transaction error", e);
        }
    }

    /**
     * Dry run of creation: the past-date check is skipped and store is false. Copying an existing
     * id makes checkOverlapForPlayList leave that scheduler's own calendar rows out of the
     * comparison.
     */
    @Override
    public void checkOverlapInternal(SchedulerJson schedulerJson) {
        List<AamPropSource> aamPropSources = prepareSources(schedulerJson, false);
        DbItfSchedulers sched = new DbItfSchedulers();
        if (schedulerJson.getId() != null) {
            sched.setId(schedulerJson.getId());
        }
        persistScheduler(schedulerJson, sched, aamPropSources,
            PrioritySetting.ALLOWED,
            schedulerJson.getCategory().equals(NetspkEAamSourceCategory.MUSIC), false);
    }

    /**
     * Collects specific times, then relative times, then the all-day pair, in that order, from
     * whichever the request provides.
     */
    private List<List<LocalTime>> prepareTimes(SchedulerJson schedulerJson) {
        List<List<LocalTime>> times = new ArrayList<>();
        if (schedulerJson.getSpecificTimes() != null) {
            prepareSpecificTimes(schedulerJson, times);
        }
        if (schedulerJson.getRelativeTimes() != null) {
            prepareRelativeTimes(schedulerJson, times);
        }
        if (TimeSchedulingEnum.ALL_DAY.equals(schedulerJson.getTimeSchedulingType())) {
            prepareAllDayTimes(times);
        }
        return times;
    }

    /**
     * Uses the private leader site's opening hours for the weekday of startOn only, and applies
     * those times to every play date. The item is picked by a one-bit day mask, 1 shifted by the
     * ISO weekday minus one: Monday gives 1, Wednesday 4 and Sunday 64. A missing or inactive day
     * adds no times at all. A missing end time falls back to the start, and a duration of zero or
     * less is rejected with the invalid start date code.
     */
    private void prepareRelativeTimes(SchedulerJson schedulerJson, List<List<LocalTime>> times) {
        AamSite privateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        Optional<DbItfOpeningHours> hoursOpt = dbItfOpeningHoursDao.getForProp(
            privateLeaderSite.getAamProp().getId());
        hoursOpt.ifPresent(dbItfOpeningHours -> {
            int dayOfWeekMask = 1 << (schedulerJson.getStartOn().getDayOfWeek().getValue() - 1);
            DbItfOpeningHoursItems weekDay = dbItfOpeningHours.getItems().stream()
                .filter(item -> item.getDaymask() == dayOfWeekMask).findFirst().orElse(null);

            if (weekDay != null && Boolean.TRUE.equals(weekDay.getActive())) {
                for (RelativeOpenTimeJson relativeTime : schedulerJson.getRelativeTimes()) {
                    List<LocalTime> calcTimes = calculateStartEnd(weekDay, relativeTime,
                        schedulerJson.getCategory());
                    LocalTime startTime = calcTimes.get(0);
                    LocalTime endTime = calcTimes.get(1) == null ? startTime : calcTimes.get(1);
                    int newDuration = getNewDuration(relativeTime, weekDay);
                    if (newDuration <= 0) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                            SchedulerExceptionCodes.AXIS_AAM_INVALID_START_DATE,
                            HttpStatus.UNPROCESSABLE_ENTITY.value()));
                    }
                    times.add(List.of(startTime, endTime));
                }
            }
        });
    }

    /**
     * Opening length plus the end offset minus the start offset. With a length of 600 minutes, a
     * start offset of 30 and an end offset of -60, the result is 600 - 90 = 510.
     */
    private static int getNewDuration(RelativeOpenTimeJson relativeTime,
        DbItfOpeningHoursItems weekDay) {
        int startOffset = relativeTime.getRelativeStartOffset();
        int endOffset = relativeTime.getRelativeEndOffset();
        int baseDuration = weekDay.getLength();
        int offsetDiff = endOffset - startOffset;

        return baseDuration + offsetDiff;
    }

    /**
     * Announcements get their start time as their end, giving a zero-length pair; other categories
     * use the requested end time.
     */
    private static void prepareSpecificTimes(SchedulerJson schedulerJson,
        List<List<LocalTime>> times) {
        for (SpecificTimeJson time : schedulerJson.getSpecificTimes()) {
            LocalTime startTime = time.getStartTime();
            LocalTime endTime = null;
            if (schedulerJson.getCategory().equals(NetspkEAamSourceCategory.ANNOUNCEMENT)) {
                endTime = startTime;
            } else {
                endTime = time.getEndTime();
            }
            times.add(List.of(startTime, endTime));
        }
    }

    /**
     * An all-day slot is stored as equal start and end at midnight, which checkOverlapForPlayList
     * widens to a full 24 hours.
     */
    private void prepareAllDayTimes(List<List<LocalTime>> times) {
        times.add(List.of(LocalTime.parse("00:00"), LocalTime.parse("00:00")));
    }

    /**
     * Closing time is opening plus the day's length, wrapping past midnight as LocalTime does.
     * Opening 08:00 with length 600 gives closing 18:00, so a music slot of OPENING +15 to CLOSING
     * -30 becomes 08:15-17:30. Music with a closing start and an opening end leaves both values
     * null. Announcements get only a start. Arrays.asList is used because it accepts these null
     * entries.
     */
    private List<LocalTime> calculateStartEnd(DbItfOpeningHoursItems weekDay,
        RelativeOpenTimeJson relativeTime, NetspkEAamSourceCategory category) {
        LocalTime openingTime = LocalTime.of(weekDay.getTimehourstart(),
            weekDay.getTimeminstart());
        LocalTime closingTime = openingTime.plusMinutes(weekDay.getLength());

        LocalTime startTime = null;
        LocalTime endTime = null;
        if (category.equals(NetspkEAamSourceCategory.MUSIC)) {
            if (relativeTime.getStartRelativeTo() == RelativeToType.OPENING
                && relativeTime.getEndRelativeTo() == RelativeToType.CLOSING) {
                startTime = openingTime.plusMinutes(relativeTime.getRelativeStartOffset());
                endTime = closingTime.plusMinutes(relativeTime.getRelativeEndOffset());
            } else if (relativeTime.getStartRelativeTo() == RelativeToType.OPENING
                && relativeTime.getEndRelativeTo() == RelativeToType.OPENING) {
                startTime = openingTime.plusMinutes(relativeTime.getRelativeStartOffset());
                endTime = openingTime.plusMinutes(relativeTime.getRelativeEndOffset());
            } else if (relativeTime.getStartRelativeTo() == RelativeToType.CLOSING
                && relativeTime.getEndRelativeTo() == RelativeToType.CLOSING) {
                startTime = closingTime.plusMinutes(relativeTime.getRelativeStartOffset());
                endTime = closingTime.plusMinutes(relativeTime.getRelativeEndOffset());
            }
        } else if (category.equals(NetspkEAamSourceCategory.ANNOUNCEMENT)) {
            if (relativeTime.getStartRelativeTo() == RelativeToType.OPENING) {
                startTime = openingTime.plusMinutes(relativeTime.getRelativeStartOffset());
            } else if (relativeTime.getStartRelativeTo() == RelativeToType.CLOSING) {
                startTime = closingTime.plusMinutes(relativeTime.getRelativeStartOffset());
            }
        }

        return Arrays.asList(startTime, endTime);
    }

    /**
     * Replaces one source with another in every scheduler of the zone that uses it, by editing
     * each scheduler's JSON and passing it to updateScheduler. If no zone source has the old id,
     * getFirst throws NoSuchElementException. Music replaces every matching entry in the source
     * list. An announcement takes the new source id when no old library item is given, or else a
     * new library item; with neither, nothing changes.
     */
    @Override
    public void replaceSource(NetspkEAamSourceCategory category, Integer zoneId,
        ReplaceSourceJson replaceSourceJson) {
        // A single page of Integer.MAX_VALUE rows fetches every zone source, so the match is
        // searched across all of them.
        ZoneSourceJson zoneSource = zoneService.listZoneSources(zoneId, PageRequest.of(0, Integer.MAX_VALUE), null, null).getContent()
            .stream()
            .filter(zs -> zs.getSourceId() == replaceSourceJson.getOldSrcId().intValue())
            .toList().getFirst();

        List<SchedulerJson> schedulerJsons = zoneSource.getSchedulers();
        if (category.equals(NetspkEAamSourceCategory.MUSIC)) {
            schedulerJsons.forEach(schedulerJson -> {
                schedulerJson.getSources().forEach(schedSource -> {
                    if (schedSource.getSourceId().equals(replaceSourceJson.getOldSrcId())) {
                        schedSource.setSourceId(replaceSourceJson.getNewSrcId());
                    }
                });
                updateScheduler(schedulerJson.getId(), schedulerJson);
            });
        } else if (category.equals(NetspkEAamSourceCategory.ANNOUNCEMENT)) {
            if (replaceSourceJson.getNewSrcId() != null
                && replaceSourceJson.getOldLibraryItem() == null) {
                schedulerJsons.forEach(schedulerJson -> {
                    SchedulerSourceJson schedSource = schedulerJson.getSources().getFirst();
                    schedSource.setSourceId(replaceSourceJson.getNewSrcId());
                    schedSource.setLibraryItem(null);
                    updateScheduler(schedulerJson.getId(), schedulerJson);
                });
            } else if (replaceSourceJson.getNewLibraryItem() != null) {
                schedulerJsons.forEach(schedulerJson -> {
                    SchedulerSourceJson schedSource = schedulerJson.getSources().getFirst();
                    // Clearing the source id makes updateScheduler treat the source as changed and
                    // create a source from the library item.
                    schedSource.setSourceId(null);
                    schedSource.setLibraryItem(replaceSourceJson.getNewLibraryItem());
                    updateScheduler(schedulerJson.getId(), schedulerJson);

                });
            }

        }
    }

    /**
     * Builds a partial calendar row from the request: id, name and start time, plus the length in
     * whole minutes when both bounds are given, for example 10:00 to 11:30 gives 90. Every other
     * field stays null for fillEmpty to fill from the stored row.
     */
    Function<EventJson, DbItfSchedulerCalendar> jsonToEvent = event -> {
        DbItfSchedulerCalendar result = new DbItfSchedulerCalendar();
        result.setId(event.getId());
        result.setName(event.getName());
        result.setStarttime(event.getFrom());

        if (event.getFrom() != null && event.getTo() != null) {
            result.setLength((int) ChronoUnit.MINUTES.between(event.getFrom(), event.getTo()));
        }
        return result;
    };
}
