/*
 * Converts scheduler records between their database rows and the JSON objects the web API
 * exchanges, and expands a period definition into concrete play dates. On the write path
 * persistScheduler saves the scheduler row, its schedule event, its time rows and its colour
 * mapping, in that order, through DAOs the caller passes in; the class keeps no state beyond one
 * constant list. On the read path transformToJson, transformToDayJson and eventsToJson rebuild
 * JSON from those rows, and enrichPeriodData fills the recurrence fields that the prepare* methods
 * turn into LocalDate lists. needsUpdate and validateTemplateOverlap compare day schedules, the
 * first to detect a change, the second to reject time clashes inside a template.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.EventSourceJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SchedulerSourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.api.json.template.TemplateJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.apiweb.v1.controller.event.EventJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.DailyRecurrencesEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.DaysEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.MonthlyRecurrenceEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.MonthsEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.PeriodSchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RecureEveryEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeOpenTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.RelativeToType;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SpecificTimeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.TimeSchedulingEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.WeekInMonthEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.YearlyRecurrenceEnum;
import com.dortedex.aam.admin.db.model.base.AamPropSetSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerTimes;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamTmplBindDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.composite.TemplateDaosComposite;
import com.dortedex.aam.admin.util.visualprofile.TextSourceUtil;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerDay;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerEndType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerRepeatType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerTimeSched;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamColouringType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSchedMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTextSourceType;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;

/**
 * Utility for scheduled scheduling.
 */
public class SchedulerServiceUtils {

	/**
	 * Stored event modes that read back as autostart true. The readers test a mode against this
	 * list, while persistScheduler itself only ever writes AUTO_RESET or MANUAL_RESET.
	 */
	private static final List<NetspkEAamSchedMode> AUTO_START = List.of(NetspkEAamSchedMode.AUTO_RESET, NetspkEAamSchedMode.AUTO);

	/**
	 * Throwing here means even a reflective call cannot create an instance; every member is
	 * static.
	 */
	private SchedulerServiceUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Writes a day schedule onto an existing scheduler row. The row is saved first because its id
	 * is reused as the id of the schedule event, as the owner of the time rows and as the object
	 * of the colour mapping. The caller must have set the row's type and external id, since a new
	 * event copies them.
	 */
	public static void persistScheduler(DaySchedulerJson daySchedulerJson, DbItfSchedulers sched,
										DbItfSchedulersDao dbItfSchedulersDao,
										AamSchedEventDao aamSchedEventDao,
										AamSessionQueueDao aamSessionQueueDao,
										DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
										AamColourDao aamColourDao,
										AamColourMapDao aamColourMapDao,
										AamTextSourceDao aamTextSourceDao
	) {
		// Each timing mode needs its own list to be non-empty before anything is written, so a bad
		// request fails without touching the database.
		if (daySchedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
			Validate.notEmptyList(daySchedulerJson.getRelativeTimes(), "relativeTimes");
		}
		if (daySchedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.SPECIFIC_TIME) {
			Validate.notEmptyList(daySchedulerJson.getSpecificTimes(), "specificTimes");
		}

		sched.setEnable(daySchedulerJson.getEnabled());
		sched.setName(daySchedulerJson.getName());
		dbItfSchedulersDao.save(sched);

		// The schedule event shares its primary key with the scheduler. A missing event is created
		// with step -1 and AUTO_RESET mode; an existing one keeps its step, type and object id.
		AamSchedEvent aamSchedEvent = aamSchedEventDao.get(sched.getId());
		if (aamSchedEvent == null) {
			aamSchedEvent = new AamSchedEvent();
			aamSchedEvent.setId(sched.getId());
			aamSchedEvent.setStep(-1);
			aamSchedEvent.setObjecttype(sched.getType());
			aamSchedEvent.setObjectid(sched.getExtid());
			aamSchedEvent.setMode(NetspkEAamSchedMode.AUTO_RESET.getCode());
		}
		// A null autostart leaves the current mode as it is, so an update that omits the flag does
		// not reset a manual scheduler. True maps to AUTO_RESET and false to MANUAL_RESET.
		if (daySchedulerJson.getAutostart() != null) {
			Integer mode = Boolean.TRUE.equals(daySchedulerJson.getAutostart()) ?
							NetspkEAamSchedMode.AUTO_RESET.getCode() :
							NetspkEAamSchedMode.MANUAL_RESET.getCode();
			aamSchedEvent.setMode(mode);
		}
		// Queueable means bound to the default queue; turning it off clears the queue id rather
		// than leaving an old binding.
		if (daySchedulerJson.isQueueable()) {
			AamSessionQueue queue = aamSessionQueueDao.getDefaultQueue();
			aamSchedEvent.setQueueid(queue.getId());
		}
		else {
			aamSchedEvent.setQueueid(null);
		}
		// The visual profile and custom text are copied onto the event before it is saved, so a
		// text source created there is linked in the same save.
		prepareVisualProfile(daySchedulerJson, aamSchedEvent, aamTextSourceDao);
		aamSchedEventDao.save(aamSchedEvent);

		// Time rows are replaced as a whole, not merged. A null colour id keeps whatever colour
		// mapping already exists.
		persistTimes(daySchedulerJson, sched.getId(), dbItfSchedulerTimesDao);
		if (daySchedulerJson.getColorId() != null) {
			persistColor(daySchedulerJson.getColorId(), sched.getId(), aamColourDao, aamColourMapDao);
		}
	}

	/**
	 * Loads the row by id and delegates to persistScheduler, so update and create follow the same
	 * validation and save order.
	 */
	public static void updateScheduler(DaySchedulerJson daySchedulerJson,
									   int schedulerId,
									   DbItfSchedulersDao dbItfSchedulersDao,
									   AamSchedEventDao aamSchedEventDao,
									   AamSessionQueueDao aamSessionQueueDao,
									   DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
									   AamColourDao aamColourDao,
									   AamColourMapDao aamColourMapDao,
									   AamTextSourceDao aamTextSourceDao) {
		DbItfSchedulers sched = dbItfSchedulersDao.load(schedulerId);
		persistScheduler(daySchedulerJson, sched, dbItfSchedulersDao, aamSchedEventDao, aamSessionQueueDao,
				dbItfSchedulerTimesDao, aamColourDao, aamColourMapDao, aamTextSourceDao);
	}

	/**
	 * Deletes every time row of the scheduler and writes new ones for the chosen mode. With a null
	 * timing type, or a mode outside the three handled here, the old rows are still deleted and
	 * none are added.
	 */
	public static void persistTimes(DaySchedulerJson schedulerJson, Integer schedId,
									DbItfSchedulerTimesDao dbItfSchedulerTimesDao) {
		dbItfSchedulerTimesDao.deleteBySchedulerId(schedId);
		if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR) {
			List<RelativeOpenTimeJson> relativeTimes = schedulerJson.getRelativeTimes();
			validateRelativeTimes(relativeTimes);
			for (RelativeOpenTimeJson relativeOpenTimeJson : relativeTimes) {
				DbItfSchedulerTimes schedTime = new DbItfSchedulerTimes();
				schedTime.setRelativestartoffset(relativeOpenTimeJson.getRelativeStartOffset());
				// A start relative to CLOSING is stored as RELATIVE_FROM_END. Any other value,
				// including a null startRelativeTo, becomes RELATIVE_FROM_START.
				schedTime.setTimeschedstarttype(relativeOpenTimeJson.getStartRelativeTo() == RelativeToType.CLOSING
						? DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode()
						: DbitfESchedulerTimeSched.RELATIVE_FROM_START.getCode());
				schedTime.setRelativeendoffset(relativeOpenTimeJson.getRelativeEndOffset());
				// With no end reference the row is stored as a single point: end type
				// SPECIFIC_TIME and length 0. processRelativeTimes turns that back into end offset
				// 0 and a null endRelativeTo.
				if (relativeOpenTimeJson.getEndRelativeTo() == null) {
					schedTime.setTimeschedendtype(DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode());
					schedTime.setLength(0);
				}
				else {
					schedTime.setTimeschedendtype(relativeOpenTimeJson.getEndRelativeTo() == RelativeToType.CLOSING
							? DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode()
							: DbitfESchedulerTimeSched.RELATIVE_FROM_START.getCode());
				}
				schedTime.setSchedulerid(schedId);
				dbItfSchedulerTimesDao.save(schedTime);
			}
		}
		else
		if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.SPECIFIC_TIME) {
			List<SpecificTimeJson> specificTimes = schedulerJson.getSpecificTimes();
			for (SpecificTimeJson specificTimeJson : specificTimes) {
				DbItfSchedulerTimes schedTime = new DbItfSchedulerTimes();
				schedTime.setTimehourstart(specificTimeJson.getStartTime().getHour());
				schedTime.setTimeminstart(specificTimeJson.getStartTime().getMinute());
				if (specificTimeJson.getEndTime() != null) {
					// Length is the span in minutes from start to end on the same day, e.g. 08:30
					// to 09:15 gives 45. LocalTime.until does not wrap past midnight, so 23:00 to
					// 01:00 gives -1320. With no end time the length is not set here.
					long minutes = specificTimeJson.getStartTime().until(specificTimeJson.getEndTime(), ChronoUnit.MINUTES);
					schedTime.setLength((int) minutes);
				}
				schedTime.setSchedulerid(schedId);
				dbItfSchedulerTimesDao.save(schedTime);
			}
		}
		else
		if (schedulerJson.getTimeSchedulingType() == TimeSchedulingEnum.ALL_DAY) {
			DbItfSchedulerTimes schedTime = new DbItfSchedulerTimes();
			schedTime.setLength(1440);
			schedTime.setSchedulerid(schedId);
			dbItfSchedulerTimesDao.save(schedTime);
		}
	}

	/**
	 * Rejects, with 422 UNPROCESSABLE_ENTITY, any relative window whose start and end use the same
	 * reference point and whose offsets compare equal with ==. For example, OPENING+30 to
	 * OPENING+30 fails, while OPENING+30 to CLOSING+30 passes. An entry with a null
	 * startRelativeTo is not checked.
	 */
	private static void validateRelativeTimes(List<RelativeOpenTimeJson> relativeOpenTimeJsons) {
		relativeOpenTimeJsons.forEach(relativeOpenTimeJson -> {
			if (relativeOpenTimeJson.getStartRelativeTo() != null &&
					relativeOpenTimeJson.getStartRelativeTo().equals(relativeOpenTimeJson.getEndRelativeTo()) &&
					relativeOpenTimeJson.getRelativeStartOffset() == relativeOpenTimeJson.getRelativeEndOffset()) {
				throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_INVALID_RELATIVE_TIMES,
						HttpStatus.UNPROCESSABLE_ENTITY.value()));
			}
		});
	}

	/**
	 * Same as the overload below, with the current time as the reference for the nearest upcoming
	 * event.
	 */
	public static SchedulerJson transformToJson(DbItfSchedulers dbItfScheduler,
												AamPropSourceDao aamPropSourceDao,
												AamPropDao aamPropDao,
												AamSchedEventDao aamSchedEventDao,
												AamDevSourceDao aamDevSourceDao,
												AamPlaylistItemDao aamPlaylistItemDao,
												AamLibraryItemDao aamLibraryItemDao,
												AamColourMapDao aamColourMapDao,
												DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
												DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
												AamColourDao aamColourDao,
												AamPropSetDao aamPropSetDao,
												AamTemporaryDao aamTemporaryDao,
												AamTmplBindDao aamTmplBindDao) {
		return transformToJson(dbItfScheduler, aamPropSourceDao, aamPropDao, aamSchedEventDao, aamDevSourceDao, aamPlaylistItemDao, aamLibraryItemDao,
				aamColourMapDao, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao, aamTemporaryDao, aamTmplBindDao, LocalDateTime.now());
	}

	/**
	 * Builds the full API view of a scheduler. The date is used only to pick the nearest calendar
	 * event that follows it. The scheduler type decides whether its external id names a property
	 * set, which has several sources, or a single property source. The day part, the event
	 * settings, the template binding and finally the period and colour data are then filled in.
	 */
	public static SchedulerJson transformToJson(DbItfSchedulers dbItfScheduler,
												AamPropSourceDao aamPropSourceDao,
												AamPropDao aamPropDao,
												AamSchedEventDao aamSchedEventDao,
												AamDevSourceDao aamDevSourceDao,
												AamPlaylistItemDao aamPlaylistItemDao,
												AamLibraryItemDao aamLibraryItemDao,
												AamColourMapDao aamColourMapDao,
												DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
												DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
												AamColourDao aamColourDao,
												AamPropSetDao aamPropSetDao,
												AamTemporaryDao aamTemporaryDao,
												AamTmplBindDao aamTmplBindDao,
												LocalDateTime date) {
		final SchedulerJson schedulerJson = new SchedulerJson();

		List<AamPropSource> aamPropSources = new ArrayList<>();
		final Integer propId;

		// For a property set the sources are ordered by their sequence field, so the JSON lists
		// them in that order. The zone comes from the set's own property id.
		if (DbitfESchedulerType.AAM_PROP_SET.getCode() == dbItfScheduler.getType().intValue()) {
			final AamPropSet aamPropSet = aamPropSetDao.get(dbItfScheduler.getExtid());
			aamPropSources.addAll(aamPropSet.getPropSetSources().stream().sorted(Comparator.comparingInt(AamPropSetSourceBase::getSequence))
					.map(AamPropSetSource::getAamPropSource).toList());
			propId = aamPropSet.getPropid();
		}
		else {
			final AamPropSource aamPropSource = aamPropSourceDao.loadPropSource(dbItfScheduler.getExtid());
			aamPropSources.add(aamPropSource);
			propId = aamPropSource.getPropid();
		}

		final AamProp aamProp = aamPropDao.loadPropById(propId);

		schedulerJson.setId(dbItfScheduler.getId());
		schedulerJson.setName(dbItfScheduler.getName());
		schedulerJson.setEnabled(dbItfScheduler.getEnable());
		schedulerJson.setZoneId(aamProp.getObjectid());

		List<SchedulerSourceJson> schedulerSourceJsons = new ArrayList<>();
		// The category is overwritten for every source, so the value left on the JSON is that of
		// the last source in the list.
		aamPropSources.forEach(propSource -> {
			AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(propSource.getSourceid());
			NetspkEAamSourceCategory categoryEnum = aamDevSource.getAamCategory().getTypeEnum();
			schedulerJson.setCategory(categoryEnum);

			LibraryItemJson libraryItemJson = null;
			// Only temporary sources carry a library item. It must be backed by at most one
			// playlist item: none leaves the item null, exactly one is expanded, and more than one
			// throws with 503 SERVICE_UNAVAILABLE and the source's property id.
			if (AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao)) {
				List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());

				if (items != null && !items.isEmpty()) {
					if (items.size() == 1) {
						AamLibraryItem aamLibraryItem = aamLibraryItemDao.findById(items.get(0).getFileid());
						libraryItemJson = new LibraryItemJson();
						libraryItemJson.setId(items.get(0).getFileid());
						libraryItemJson.setPath(aamLibraryItem.getPath());
						// A file without a stored title gets one derived from its path by
						// LibraryUtil.
						if (aamLibraryItem.getTitle() == null) {
							libraryItemJson.setTitle(LibraryUtil.getFileTitle(aamLibraryItem.getPath()));
						} else {
							libraryItemJson.setTitle(aamLibraryItem.getTitle());
						}
						libraryItemJson.setLibraryId(aamLibraryItem.getLibraryid());
						libraryItemJson.setArtist(aamLibraryItem.getArtist());
						libraryItemJson.setAlbum(aamLibraryItem.getAlbum());
						libraryItemJson.setDuration(aamLibraryItem.getDuration() == null ? null : aamLibraryItem.getDuration().doubleValue());
					}
					else {
						throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM,
								HttpStatus.SERVICE_UNAVAILABLE.value(), aamDevSource.getPropid()));
					}
				}
			}
			SchedulerSourceJson schedulerSourceJson = new SchedulerSourceJson(propSource.getSourceid(), libraryItemJson, SourcePriorityGroup.priorityGroup(propSource.getPriority()));
			schedulerSourceJson.setSourceType(aamDevSource.getTypeEnum());
			schedulerSourceJsons.add(schedulerSourceJson);
		});

		schedulerJson.setSources(schedulerSourceJsons);

		loadTimes(dbItfScheduler.getId(), schedulerJson, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao);

		AamSchedEvent event = aamSchedEventDao.get(dbItfScheduler.getId());
		// No event at all reads as not queueable but autostart true. For example, an event in
		// MANUAL_RESET mode gives autostart false, while one in AUTO gives true.
		boolean queueable = event != null && event.getQueueid() != null;
		schedulerJson.setQueueable(queueable);
		schedulerJson.setAutostart(event == null || AUTO_START.contains(event.getModeEnum()));
		if (event != null) {
			schedulerJson.setVisualProfileEnabled(event.getTextEnabledEnum());
			schedulerJson.setVisualProfileId(event.getTextprofileid());
			schedulerJson.setCustomText(TextSourceUtil.getCustomText(event.getAamTextSource()));
		}
		else {
			schedulerJson.setVisualProfileEnabled(NetspkEAamDefaultBool.DEFAULT);
		}

		// The nearest upcoming calendar entry after the given date is converted by eventsToJson.
		// When there is none, the field stays unset.
		DbItfSchedulerCalendar dbItfSchedulerCalendar = dbItfSchedulerCalendarDao.selectNearestUpcomingEvent(dbItfScheduler.getId(), date);
		if (dbItfSchedulerCalendar != null) {
			EventJson nextEventJson = eventsToJson(dbItfSchedulerCalendar);
			schedulerJson.setNearestUpcomingEvent(nextEventJson);
		}

		AamTmplBind aamTmplBind = aamTmplBindDao.getByScheduler(dbItfScheduler.getId());
		if (aamTmplBind != null) {
			schedulerJson.setTemplateId(aamTmplBind.getTmplid());
			schedulerJson.setTemplateName(aamTmplBind.getAamTmpl().getName());
		}

		// enrichPeriodData returns the object it was handed, so casting back to SchedulerJson is
		// sound here.
		return (SchedulerJson) enrichPeriodData(dbItfScheduler, aamColourMapDao, aamColourDao, schedulerJson);
	}

	/**
	 * Period-only view with no times, sources or event settings. It requires a colour mapping,
	 * because enrichPeriodData uses loadColor, which throws when the mapping is missing.
	 */
	public static PeriodSchedulerJson transformToJsonPeriod(DbItfSchedulers dbItfScheduler,
															AamColourMapDao aamColourMapDao,
															AamColourDao aamColourDao) {
		final PeriodSchedulerJson periodSchedulerJson = new PeriodSchedulerJson();
		return enrichPeriodData(dbItfScheduler, aamColourMapDao, aamColourDao, periodSchedulerJson);
	}

	/**
	 * A null visual-profile flag is stored as DEFAULT rather than null. The profile id is copied
	 * as given, including null.
	 */
	private static void prepareVisualProfile(DaySchedulerJson schedulerJson, AamSchedEvent aamShedEvent, AamTextSourceDao aamTextSourceDao) {
		aamShedEvent.setTextEnableEnum(schedulerJson.getVisualProfileEnabled() != null ?
				schedulerJson.getVisualProfileEnabled() : NetspkEAamDefaultBool.DEFAULT);
		aamShedEvent.setTextprofileid(schedulerJson.getVisualProfileId());
		updateAamTextSource(schedulerJson.getCustomText(), aamShedEvent, aamTextSourceDao);
	}

	/**
	 * Keeps the event's sentence text source in line with customText. A null text deletes an
	 * existing source and unlinks it. An empty string keeps or creates the source but stores a
	 * null sentence. Any other text updates the existing source or creates a new SENTENCE source.
	 * When there is no source and the text is null, nothing happens.
	 */
	public static void updateAamTextSource(String customText, AamSchedEvent aamShedEvent, AamTextSourceDao aamTextSourceDao) {
		if (aamShedEvent.getAamTextSource() != null) {
			if (customText == null) {
				aamTextSourceDao.delete(aamShedEvent.getAamTextSource().getId());
				aamShedEvent.setTextsourceid(null);
				aamShedEvent.setAamTextSource(null);
			} else {
				aamShedEvent.getAamTextSource().setSentence(customText.isEmpty() ? null : customText);
			}
		}
		else {
			if (customText != null) {
				AamTextSource aamTextSource = new AamTextSource();
				aamTextSource.setTypeEnum(NetspkEAamTextSourceType.SENTENCE);
				aamTextSource.setSentence(customText.isEmpty() ? null : customText);
				// The new source is saved before its id is read, so the event is linked to a
				// persisted id.
				aamTextSourceDao.save(aamTextSource);
				aamShedEvent.setTextsourceid(aamTextSource.getId());
				aamShedEvent.setAamTextSource(aamTextSource);
			}
		}
	}

	/**
	 * Fills the start date, the end rule and the recurrence fields of a period view from the
	 * scheduler row, using only the columns that belong to the stored repeat type. It then sets
	 * the colour id and hex, and throws if the scheduler has no colour mapping.
	 */
	private static PeriodSchedulerJson enrichPeriodData(DbItfSchedulers dbItfScheduler,
														AamColourMapDao aamColourMapDao,
														AamColourDao aamColourDao,
														PeriodSchedulerJson periodSchedulerJson) {
		periodSchedulerJson.setStartOn(dbItfScheduler.getStartdate().toLocalDate());
		periodSchedulerJson.setEndOnType(dbItfScheduler.getEndtypeEnum());

		// Only the end field that matches the end type is copied; for NO_END neither the end date
		// nor the count is set.
		if (dbItfScheduler.getEndtypeEnum() == DbitfESchedulerEndType.END_BY_DATE) {
			periodSchedulerJson.setEndOn(dbItfScheduler.getEnddate().toLocalDate());
		}
		else
		if (dbItfScheduler.getEndtypeEnum() == DbitfESchedulerEndType.END_BY_OCCURENCIES) {
			periodSchedulerJson.setMaxOccurencies(dbItfScheduler.getEndoccurencies());
		}

		EnumConverterBase<DbitfESchedulerRepeatType> enumConverterBase = new EnumConverterBase<>(DbitfESchedulerRepeatType.class);

		// The raw repeat-type code is converted to the enum, and enumsForSchedulerJson throws for
		// any value it does not handle before the per-type columns are read.
		DbitfESchedulerRepeatType dbitfESchedulerRepeatType = enumConverterBase.convertToEntityAttribute(dbItfScheduler.getRepeattype());

		enumsForSchedulerJson(dbitfESchedulerRepeatType, periodSchedulerJson);

		if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
			periodSchedulerJson.setDayEvery(dbItfScheduler.getDayilyrecure());
		}

		if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.WEEKLY) {
			periodSchedulerJson.setWeekEvery(dbItfScheduler.getWeeklyrecure());
			// A weekly row whose daily-recurrence column holds the DAILY_WORKING_DAYS code is also
			// flagged WORKING_DAYS, besides having its weekday flags decoded from the weekly mask.
			if (dbItfScheduler.getDayilyrecure().equals(DbitfESchedulerRepeatType.DAILY_WORKING_DAYS.getCode())) {
				periodSchedulerJson.setDailyRecurrencesType(DailyRecurrencesEnum.WORKING_DAYS);
			}
			fromDayMask(dbItfScheduler.getWeeklydaymask(), periodSchedulerJson);
		}

		if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
			periodSchedulerJson.setDayInMonth(dbItfScheduler.getMonthlydayinmonth());
			periodSchedulerJson.setMonthEvery(dbItfScheduler.getMonthlyrecure());
		}

		if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
			// A stored week of -1 means LAST, and any other number n selects the constant named
			// WEEK_n, e.g. 2 gives WEEK_2. A number with no such constant makes valueOf throw
			// IllegalArgumentException.
			periodSchedulerJson.setMonthlyWeekInMonth(dbItfScheduler.getMonthlyweekinmonth() == -1 ?
					WeekInMonthEnum.LAST : WeekInMonthEnum.valueOf("WEEK_" + dbItfScheduler.getMonthlyweekinmonth()));
			periodSchedulerJson.setMonthEvery(dbItfScheduler.getMonthlyrecure());
			periodSchedulerJson.setDayInWeek(DaysEnum.withCode(dbItfScheduler.getMonthlydaymask()));
		}

		if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
			periodSchedulerJson.setYearEvery(dbItfScheduler.getYearlyrecure());
			periodSchedulerJson.setDayInMonth(dbItfScheduler.getYearlydayofmonth());
			// The month is stored 1-based and MonthsEnum is indexed from 0, so a stored 3 picks
			// the third constant. Values outside 1..12 throw ArrayIndexOutOfBoundsException.
			periodSchedulerJson.setMonth(MonthsEnum.values()[dbItfScheduler.getYearlymonth() - 1]);
		}

		if (dbitfESchedulerRepeatType == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
			periodSchedulerJson.setYearEvery(dbItfScheduler.getYearlyrecure());
			periodSchedulerJson.setYearlyWeekInMonth(dbItfScheduler.getYearlyweekinmonth() == -1 ?
					WeekInMonthEnum.LAST : WeekInMonthEnum.valueOf("WEEK_" + dbItfScheduler.getYearlyweekinmonth()));
			periodSchedulerJson.setDayInWeek(DaysEnum.withCode(dbItfScheduler.getYearlydaymask()));
			periodSchedulerJson.setMonth(MonthsEnum.values()[dbItfScheduler.getYearlymonth() - 1]);
		}
		// loadColor runs twice, once for the id and once for the hex; both runs throw when no
		// mapping exists.
		periodSchedulerJson.setColorId(loadColor(dbItfScheduler.getId(), aamColourMapDao));
		periodSchedulerJson.setColorHex(loadColorHex(loadColor(dbItfScheduler.getId(), aamColourMapDao), aamColourDao));

		return periodSchedulerJson;
	}

	/**
	 * Builds the day view of a scheduler, as used inside templates. Unlike transformToJson it
	 * keeps specific times without checking their calendar entries, and it leaves colour fields
	 * null when there is no mapping instead of throwing.
	 */
	public static DaySchedulerJson transformToDayJson(DbItfSchedulers dbItfScheduler,
													  AamSchedEventDao aamSchedEventDao,
													  DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
													  AamColourMapDao aamColourMapDao,
													  AamColourDao aamColourDao) {
		final DaySchedulerJson daySchedulerJson = new DaySchedulerJson();
		daySchedulerJson.setId(dbItfScheduler.getId());
		daySchedulerJson.setEnabled(dbItfScheduler.getEnable());
		daySchedulerJson.setName(dbItfScheduler.getName());
		loadTimesNoEvents(dbItfScheduler.getId(), daySchedulerJson, dbItfSchedulerTimesDao);
		AamSchedEvent event = aamSchedEventDao.get(dbItfScheduler.getId());
		boolean queueable = event != null && event.getQueueid() != null;
		daySchedulerJson.setQueueable(queueable);
		daySchedulerJson.setAutostart(event == null || AUTO_START.contains(event.getModeEnum()));
		// DEFAULT is set first so that a scheduler without an event still reports a visual-profile
		// state; an existing event overwrites it.
		daySchedulerJson.setVisualProfileEnabled(NetspkEAamDefaultBool.DEFAULT);
		if (event != null) {
			daySchedulerJson.setVisualProfileEnabled(event.getTextEnabledEnum());
			daySchedulerJson.setVisualProfileId(event.getTextprofileid());
			daySchedulerJson.setCustomText(TextSourceUtil.getCustomText(event.getAamTextSource()));
		}

		daySchedulerJson.setColorId(loadNullableColor(dbItfScheduler.getId(), aamColourMapDao));
		if (daySchedulerJson.getColorId() != null) {
			daySchedulerJson.setColorHex(loadColorHex(daySchedulerJson.getColorId(), aamColourDao));
		}

		return daySchedulerJson;
	}

	/**
	 * Reports whether two day schedules differ in autostart, enabled, queueable, timing type,
	 * relative times or specific times. Name, colour and visual-profile fields are not compared,
	 * so a change limited to those returns false.
	 */
	public static boolean needsUpdate(DaySchedulerJson daySchedulerJson1, DaySchedulerJson daySchedulerJson2) {
		if (!equalsNullable(daySchedulerJson1.getAutostart(), daySchedulerJson2.getAutostart())) {
			return true;
		}

		if (!equalsNullable(daySchedulerJson1.getEnabled(), daySchedulerJson2.getEnabled())) {
			return true;
		}

		if (!equalsNullable(daySchedulerJson1.isQueueable(), daySchedulerJson2.isQueueable())) {
			return true;
		}

		if (!equalsNullable(daySchedulerJson1.getTimeSchedulingType(), daySchedulerJson2.getTimeSchedulingType())) {
			return true;
		}

		if (!equalsRelativeTimes(daySchedulerJson1.getRelativeTimes(), daySchedulerJson2.getRelativeTimes())) {
			return true;
		}

		return !equalsSpecificTimes(daySchedulerJson1.getSpecificTimes(), daySchedulerJson2.getSpecificTimes());
	}

	/**
	 * Both lists null count as equal, and exactly one null as different. Otherwise the sizes must
	 * match and every entry of the first list must find some equal entry in the second, so order
	 * is ignored.
	 */
	private static boolean equalsSpecificTimes(List<SpecificTimeJson> specificTimes, List<SpecificTimeJson> specificTimes1) {
		if (specificTimes == null && specificTimes1 == null) {
			return true;
		}
		if (specificTimes == null || specificTimes1 == null) {
			return false;
		}

		if (specificTimes.size() != specificTimes1.size()) {
			return false;
		}

		// noneMatch scans the whole second list for each entry, which makes the check quadratic in
		// the list size.
		for (SpecificTimeJson specificTimeJson : specificTimes) {
			if (specificTimes1.stream().noneMatch(candidate -> equalsSpecificTime(specificTimeJson, candidate))) {
				return false;
			}
		}
		return true;
	}

	private static boolean equalsSpecificTime(SpecificTimeJson specificTimeJson, SpecificTimeJson specificTimeJson1) {
		if (!equalsNullable(specificTimeJson.getStartTime(), specificTimeJson1.getStartTime())) {
			return false;
		}

		return equalsNullable(specificTimeJson.getEndTime(), specificTimeJson1.getEndTime());
	}

	/**
	 * Same matching rule as equalsSpecificTimes, applied to relative windows: null handling, then
	 * the size check, then an order-free search for each entry.
	 */
	private static boolean equalsRelativeTimes(List<RelativeOpenTimeJson> relativeTimes, List<RelativeOpenTimeJson> relativeTimes1) {
		if (relativeTimes == null && relativeTimes1 == null) {
			return true;
		}
		if (relativeTimes == null || relativeTimes1 == null) {
			return false;
		}

		if (relativeTimes.size() != relativeTimes1.size()) {
			return false;
		}

		for (RelativeOpenTimeJson relativeOpenTimeJson : relativeTimes) {
			if (relativeTimes1.stream().noneMatch(candidate -> equalsRelativeTime(relativeOpenTimeJson, candidate))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two relative windows are equal only when both offsets and both reference points are equal,
	 * with null matching null.
	 */
	private static boolean equalsRelativeTime(RelativeOpenTimeJson relativeOpenTimeJson, RelativeOpenTimeJson relativeOpenTimeJson1) {
		if (!equalsNullable(relativeOpenTimeJson.getRelativeStartOffset(), relativeOpenTimeJson1.getRelativeStartOffset())) {
			return false;
		}
		if (!equalsNullable(relativeOpenTimeJson.getRelativeEndOffset(), relativeOpenTimeJson1.getRelativeEndOffset())) {
			return false;
		}
		if (!equalsNullable(relativeOpenTimeJson.getStartRelativeTo(), relativeOpenTimeJson1.getStartRelativeTo())) {
			return false;
		}
		return equalsNullable(relativeOpenTimeJson.getEndRelativeTo(), relativeOpenTimeJson1.getEndRelativeTo());
	}

	/**
	 * Null-tolerant equality: two nulls are equal, one null is not, and otherwise the first
	 * object's equals decides.
	 */
	private static boolean equalsNullable(Object object1, Object object2) {
		if (object1 != null) {
			if (object2 == null) {
				return false;
			}
			return object1.equals(object2);
		}
		else {
			return object2 == null;
		}
	}

	/**
	 * Converts one calendar entry into an event view, with a null input giving null. The end is
	 * the start plus length in minutes, e.g. a 10:00 start with length 45 gives 10:45. A null or
	 * zero length leaves the end unset. The entry's own name wins over the scheduler's name.
	 */
	public static EventJson eventsToJson(DbItfSchedulerCalendar event) {
		if (event == null) {
			return null;
		}
		EventJson eventJson = new EventJson();

		eventJson.setFrom(event.getStarttime());
		if (event.getLength() != null && event.getLength() != 0) {
			eventJson.setTo(event.getStarttime().plusMinutes(event.getLength()));
		}

		eventJson.setSchedulerId(event.getScheduler().getId());
		if (event.getScheduler().getAamTmplBind() != null) {
			eventJson.setTemplateId(event.getScheduler().getAamTmplBind().getTmplid());
			eventJson.setTemplateName(event.getScheduler().getAamTmplBind().getAamTmpl().getName());
		}
		if (event.getName() != null) {
			eventJson.setName(event.getName());
		}
		else {
			eventJson.setName(event.getScheduler().getName());
		}

		List <EventSourceJson> sources = new ArrayList<>();

		// A scheduler bound to a single property source yields one source, always marked active.
		// One bound to a property set yields its sources in sequence order, and AgendaUtil decides
		// which of them is active. With neither binding the list stays empty and category and zone
		// stay unset.
		if (event.getScheduler().getAamPropSource() != null) {
				EventSourceJson eventSourceJson = new EventSourceJson();
				eventSourceJson.setSourceId(event.getScheduler().getAamPropSource().getSourceid());
				eventSourceJson.setSourceName(event.getScheduler().getAamPropSource().getSource().getName());
				eventSourceJson.setPriority(event.getScheduler().getAamPropSource().getPriority());
				eventSourceJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(event.getScheduler().getAamPropSource().getPriority()));
				eventSourceJson.setSourceType(event.getScheduler().getAamPropSource().getSource().getTypeEnum());
				eventSourceJson.setActive(true);
				sources.add(eventSourceJson);
				eventJson.setCategory(event.getScheduler().getAamPropSource().getSource().getAamCategory().getTypeEnum());
				eventJson.setZoneId(event.getScheduler().getAamPropSource().getAamProp().getObjectid());
		}
		else
		if (event.getScheduler().getAamPropSet() != null) {
				event.getScheduler().getAamPropSet().getPropSetSources().stream().sorted(Comparator.comparingInt(AamPropSetSourceBase::getSequence)).forEach(aamPropSetSource -> {
					AamPropSource aamPropSource = aamPropSetSource.getAamPropSource();
					EventSourceJson eventSourceJson = new EventSourceJson();
					eventSourceJson.setSourceId(aamPropSource.getSourceid());
					eventSourceJson.setSourceName(aamPropSource.getSource().getName());
					eventSourceJson.setPriority(aamPropSource.getPriority());
					eventSourceJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
					eventSourceJson.setSourceType(aamPropSource.getSource().getTypeEnum());
					eventSourceJson.setActive(AgendaUtil.isSelected(event.getScheduler().getAamPropSet().getSelector(),
							event.getScheduler().getAamPropSet().getPropSetSources(), aamPropSetSource));
					sources.add(eventSourceJson);
					// Category and zone are rewritten for every set source, so the last source in
					// sequence order supplies the values kept.
					eventJson.setCategory(aamPropSource.getSource().getAamCategory().getTypeEnum());
					eventJson.setZoneId(aamPropSource.getAamProp().getObjectid());
				});
		}
		eventJson.setSources(sources);
		eventJson.setId(event.getId());
		eventJson.setException(event.getException());
		eventJson.setSchedulerName(event.getScheduler().getName());
		// The colour map and its colour are dereferenced directly, so the scheduler behind an
		// event is expected to have a colour mapping.
		eventJson.setSchedulerColorId(event.getScheduler().getColourMap().getColourid());
		eventJson.setSchedulerColorHex(rgbToHexString(event.getScheduler().getColourMap().getColor().getRgb()));
		eventJson.setAutostart(event.getScheduler().getAamSchedEvent() == null
				|| AUTO_START.contains(event.getScheduler().getAamSchedEvent().getModeEnum()));
		if (event.getScheduler().getAamSchedEvent() != null) {
			eventJson.setVisualProfileEnabled(event.getScheduler().getAamSchedEvent().getTextEnabledEnum());
			eventJson.setVisualProfileId(event.getScheduler().getAamSchedEvent().getTextprofileid());
			eventJson.setCustomText(TextSourceUtil.getCustomText(event.getScheduler().getAamSchedEvent().getAamTextSource()));
		}
		else {
			eventJson.setVisualProfileEnabled(NetspkEAamDefaultBool.DEFAULT);
		}

		return eventJson;
	}

	/**
	 * Maps a stored repeat type onto the API's repeat unit and sub-type;
	 * getDbitfESchedulerRepeatType is its reverse. A null or unlisted type throws
	 * IllegalStateException, since it can only come from stored data.
	 */
	private static void enumsForSchedulerJson(DbitfESchedulerRepeatType type, PeriodSchedulerJson schedulerJson) {
		if (type == DbitfESchedulerRepeatType.NONE) {
			schedulerJson.setRepeatType(RecureEveryEnum.NONE);
		}
		else
		if (type == DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY) {
			schedulerJson.setRepeatType(RecureEveryEnum.DAY);
			schedulerJson.setDailyRecurrencesType(DailyRecurrencesEnum.DAYS);
		}
		else
		if (type == DbitfESchedulerRepeatType.DAILY_WORKING_DAYS) {
			schedulerJson.setRepeatType(RecureEveryEnum.DAY);
			schedulerJson.setDailyRecurrencesType(DailyRecurrencesEnum.WORKING_DAYS);
		}
		else
		if (type == DbitfESchedulerRepeatType.WEEKLY) {
			schedulerJson.setRepeatType(RecureEveryEnum.WEEK);
		}
		else
		if (type == DbitfESchedulerRepeatType.MONTHLY_SPECIFIC) {
			schedulerJson.setRepeatType(RecureEveryEnum.MONTH);
			schedulerJson.setMonthlyRecurrenceType(MonthlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH);
		}
		else
		if (type == DbitfESchedulerRepeatType.MONTHLY_WEEKDAY) {
			schedulerJson.setRepeatType(RecureEveryEnum.MONTH);
			schedulerJson.setMonthlyRecurrenceType(MonthlyRecurrenceEnum.WEEKDAY_IN_MONTH);
		}
		else
		if (type == DbitfESchedulerRepeatType.YEARLY_SPECIFIC) {
			schedulerJson.setRepeatType(RecureEveryEnum.YEAR);
			schedulerJson.setYearlyRecurrenceType(YearlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH);
		}
		else
		if (type == DbitfESchedulerRepeatType.YEARLY_WEEKDAY) {
			schedulerJson.setRepeatType(RecureEveryEnum.YEAR);
			schedulerJson.setYearlyRecurrenceType(YearlyRecurrenceEnum.WEEKDAY_IN_MONTH);

		} else {
			throw new IllegalStateException("Database contains unsupported type " + type);
		}
	}

	/**
	 * Maps the API's repeat unit and sub-type back to a stored repeat type. DAY, MONTH and YEAR
	 * each need a matching sub-type, and a missing or wrong sub-type, or an unknown unit, is
	 * reported as an invalid value of the named field.
	 */
	public static DbitfESchedulerRepeatType getDbitfESchedulerRepeatType(PeriodSchedulerJson schedulerJson) {
		if (schedulerJson.getRepeatType() == RecureEveryEnum.NONE) {
			return DbitfESchedulerRepeatType.NONE;
		}
		else
		if (schedulerJson.getRepeatType() == RecureEveryEnum.DAY) {
			if (schedulerJson.getDailyRecurrencesType() == DailyRecurrencesEnum.DAYS) {
				return DbitfESchedulerRepeatType.DAILY_EVERY_X_DAY;
			}
			else
			if (schedulerJson.getDailyRecurrencesType() == DailyRecurrencesEnum.WORKING_DAYS) {
				return DbitfESchedulerRepeatType.DAILY_WORKING_DAYS;
			}
			else {
				throw AxisErrorException.reportInvalidValue("dailyRecurrencesType",
						"Invalid value of dailyRecurrencesType for DAY");
			}
		}
		else
		if (schedulerJson.getRepeatType() == RecureEveryEnum.WEEK) {
			return DbitfESchedulerRepeatType.WEEKLY;
		}
		else
		if (schedulerJson.getRepeatType() == RecureEveryEnum.MONTH) {
			if (schedulerJson.getMonthlyRecurrenceType() == MonthlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH) {
				return DbitfESchedulerRepeatType.MONTHLY_SPECIFIC;
			}
			else
			if (schedulerJson.getMonthlyRecurrenceType() == MonthlyRecurrenceEnum.WEEKDAY_IN_MONTH) {
				return DbitfESchedulerRepeatType.MONTHLY_WEEKDAY;
			}
			else {
				throw AxisErrorException.reportInvalidValue("monthlyRecurrenceType",
						"Invalid value of monthlyRecurrenceType for MONTH");
			}
		}
		else
		if (schedulerJson.getRepeatType() == RecureEveryEnum.YEAR) {
			if (schedulerJson.getYearlyRecurrenceType() == YearlyRecurrenceEnum.SPECIFIC_DAY_IN_MONTH) {
				return DbitfESchedulerRepeatType.YEARLY_SPECIFIC;
			}
			else
			if (schedulerJson.getYearlyRecurrenceType() == YearlyRecurrenceEnum.WEEKDAY_IN_MONTH) {
				return DbitfESchedulerRepeatType.YEARLY_WEEKDAY;
			}
			else {
				throw AxisErrorException.reportInvalidValue("yearlyRecurrenceType",
						"Invalid value of yearlyRecurrenceType for YEAR");
			}
		}
		else
		{
			throw AxisErrorException.reportInvalidValue("repeatType","Invalid repeatType");
		}
	}

	/**
	 * Decodes the weekly day mask into weekday and holiday flags. A flag is true when the mask
	 * shares any bit with that day's code, so several days can be set at once.
	 */
	private static void fromDayMask(int mask, PeriodSchedulerJson schedulerJson) {
		schedulerJson.setOnMon((mask & DbitfESchedulerDay.MONDAY.getCode()) > 0);
		schedulerJson.setOnTue((mask & DbitfESchedulerDay.TUESDAY.getCode()) > 0);
		schedulerJson.setOnWed((mask & DbitfESchedulerDay.WEDNESDAY.getCode()) > 0);
		schedulerJson.setOnThu((mask & DbitfESchedulerDay.THURSDAY.getCode()) > 0);
		schedulerJson.setOnFri((mask & DbitfESchedulerDay.FRIDAY.getCode()) > 0);
		schedulerJson.setOnSat((mask & DbitfESchedulerDay.SATURDAY.getCode()) > 0);
		schedulerJson.setOnSun((mask & DbitfESchedulerDay.SUNDAY.getCode()) > 0);
		schedulerJson.setOnHol((mask & DbitfESchedulerDay.HOLIDAY.getCode()) > 0);
	}

	/**
	 * Fills the day part nested in a SchedulerJson and filters specific times by their calendar
	 * entries.
	 */
	private static void loadTimes(Integer schedId, SchedulerJson schedulerJson,
								  DbItfSchedulerTimesDao dbItfSchedulerTimesDao, 
								  DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao) {
		loadTimes(schedId, schedulerJson.getDaySchedulerJson(), dbItfSchedulerTimesDao, 
				  dbItfSchedulerCalendarDao, true);
	}

	/**
	 * Rebuilds the timing of a day view from its time rows. The timing type is set by each row's
	 * helper, so the last row read decides it, and with no rows it is left untouched. The lists
	 * are attached to the JSON only once a row of their kind is seen, so a schedule without rows
	 * keeps whatever lists it had. withEvents is false only on the path where the calendar DAO is
	 * null.
	 */
	private static void loadTimes(Integer schedId, DaySchedulerJson schedulerJson,
								  DbItfSchedulerTimesDao dbItfSchedulerTimesDao,
								  DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
								  boolean withEvents) {
		List<DbItfSchedulerTimes> schedulerTimes = dbItfSchedulerTimesDao.loadBySchedId(schedId);

		List<RelativeOpenTimeJson> relativeTimes = new ArrayList<>();
		List<SpecificTimeJson> specificTimes = new ArrayList<>();
		for (DbItfSchedulerTimes dbItfSchedulerTimes : schedulerTimes) {
			if (dbItfSchedulerTimes.getTimeschedstarttype() == DbitfESchedulerTimeSched.RELATIVE_FROM_START.getCode() || dbItfSchedulerTimes.getTimeschedstarttype() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode()) {
				processRelativeTimes(schedulerJson, dbItfSchedulerTimes, relativeTimes);
			}
			else
			if (dbItfSchedulerTimes.getTimeschedstarttype() == DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode()) {
				SpecificTimeJson specificTimeJson = prepareSpecificTimes(schedulerJson, dbItfSchedulerTimes);
				if (withEvents) {
					List<DbItfSchedulerCalendar> schedulerCalendars = dbItfSchedulerCalendarDao.getByTimeId(dbItfSchedulerTimes.getId());
					// A specific time is dropped only when it has calendar entries and every one
					// of them is deleted. A time with no entries, or with at least one live entry,
					// is kept.
					if (schedulerCalendars.isEmpty() || schedulerCalendars.stream().anyMatch(item -> !item.getDeleted())) {
						specificTimes.add(specificTimeJson);
					}
				} else {
					specificTimes.add(specificTimeJson);
				}
				schedulerJson.setSpecificTimes(specificTimes);
			}
		}
	}

	/**
	 * Turns a time row into a specific time and marks the day view SPECIFIC_TIME, or ALL_DAY when
	 * the end wraps back to the start. For example, 06:00 with length 90 gives end 07:30, and
	 * 00:00 with length 1440 gives end 00:00, which means ALL_DAY. A length of zero or less leaves
	 * the end null.
	 */
	private static SpecificTimeJson prepareSpecificTimes(DaySchedulerJson schedulerJson, DbItfSchedulerTimes dbItfSchedulerTimes) {
		schedulerJson.setTimeSchedulingType(TimeSchedulingEnum.SPECIFIC_TIME);
		SpecificTimeJson specificTimeJson = new SpecificTimeJson();
		LocalTime startTime = LocalTime.of(dbItfSchedulerTimes.getTimehourstart(), dbItfSchedulerTimes.getTimeminstart());
		specificTimeJson.setStartTime(startTime);
		if (dbItfSchedulerTimes.getLength() > 0) {
			LocalTime endTime = startTime.plusMinutes(dbItfSchedulerTimes.getLength());
			specificTimeJson.setEndTime(endTime);
		}
		if (specificTimeJson.getStartTime().equals(specificTimeJson.getEndTime())) {
			schedulerJson.setTimeSchedulingType(TimeSchedulingEnum.ALL_DAY);
		}

		return specificTimeJson;
	}
	private static void loadTimesNoEvents(Integer schedId, DaySchedulerJson daySchedulerJson, DbItfSchedulerTimesDao dbItfSchedulerTimesDao) {
		loadTimes(schedId, daySchedulerJson,
				dbItfSchedulerTimesDao, null, false);
	}

	/**
	 * Marks the day view as relative timing and appends one window. A start type of
	 * RELATIVE_FROM_END reads as CLOSING and anything else as OPENING, mirroring how persistTimes
	 * writes them.
	 */
	private static void processRelativeTimes(DaySchedulerJson schedulerJson, DbItfSchedulerTimes dbItfSchedulerTimes,
											 List<RelativeOpenTimeJson> relativeTimes) {
		schedulerJson.setTimeSchedulingType(TimeSchedulingEnum.RELATIVE_TO_OPENING_HOUR);
		RelativeOpenTimeJson relativeOpenTimeJson = new RelativeOpenTimeJson();
		relativeOpenTimeJson.setRelativeStartOffset(dbItfSchedulerTimes.getRelativestartoffset());
		relativeOpenTimeJson.setStartRelativeTo(dbItfSchedulerTimes.getTimeschedstarttype() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode() ?
				RelativeToType.CLOSING : RelativeToType.OPENING);
		// A SPECIFIC_TIME end type is the marker persistTimes writes for a window with no end, so
		// it is restored as offset 0 with no reference.
		if (dbItfSchedulerTimes.getTimeschedendtype() == DbitfESchedulerTimeSched.SPECIFIC_TIME.getCode()) {
			relativeOpenTimeJson.setRelativeEndOffset(0);
			relativeOpenTimeJson.setEndRelativeTo(null);
		}
		else
		{
			relativeOpenTimeJson.setRelativeEndOffset(dbItfSchedulerTimes.getRelativeendoffset());
			relativeOpenTimeJson.setEndRelativeTo(dbItfSchedulerTimes.getTimeschedendtype() == DbitfESchedulerTimeSched.RELATIVE_FROM_END.getCode() ?
					RelativeToType.CLOSING : RelativeToType.OPENING);
		}
		relativeTimes.add(relativeOpenTimeJson);
		schedulerJson.setRelativeTimes(relativeTimes);
	}

	/**
	 * Like loadNullableColor but treats a missing mapping as a broken state and throws
	 * IllegalStateException naming the scheduler id.
	 */
	private static int loadColor(Integer schedulerId, AamColourMapDao aamColourMapDao) {
		Integer colorId = loadNullableColor(schedulerId, aamColourMapDao);
		if (colorId==null) {
			throw new IllegalStateException("Expected color mapping for scheduler id " + schedulerId + " but found nothing");
		}
		return colorId;
	}

	/**
	 * Looks up the scheduler's colour mapping and returns its colour id, or null when there is
	 * none.
	 */
	private static Integer loadNullableColor(Integer schedulerId, AamColourMapDao aamColourMapDao) {
		Optional<AamColourMap> aamColourMapOpt = aamColourMapDao.getSchedulerColorMap(schedulerId);
		if (aamColourMapOpt.isEmpty()) {
			return null;
		}
		return aamColourMapOpt.get().getColourid();
	}

	private static String loadColorHex(Integer colourId, AamColourDao aamColourDao) {
		return rgbToHexString(aamColourDao.getColor(colourId).getRgb());
	}

	/**
	 * Formats the low 24 bits as #rrggbb in lower case; bits above them are dropped by the masks.
	 * For example, 0x1A2B3C gives red 26, green 43 and blue 60, and so "#1a2b3c".
	 */
	public static String rgbToHexString(final Integer rgb) {
		int red = (rgb.intValue() >> 16) & 0xFF;
		int green = (rgb.intValue() >> 8) & 0xFF;
		int blue = rgb.intValue() & 0xFF;
		return "#" + numberToHex(red) + numberToHex(green) + numberToHex(blue);
	}

	/**
	 * Reverse of rgbToHexString: the first character, expected to be '#', is skipped and the rest
	 * is read as base 16. For example, "#1a2b3c" gives 1715004. Input that is not hex makes
	 * parseInt throw NumberFormatException.
	 */
	public static Integer getHexToRgb(String hex) {
		return Integer.parseInt(hex.substring(1), 16);
    }

	/**
	 * Pads to two digits for values 0..255, e.g. 10 gives "0a" and 200 gives "c8". Values of 256
	 * or more give three or more digits.
	 */
	public static String numberToHex(final int number) {
		String str = number < 16 ? "0" : "";
		return str + Integer.toHexString(number);
	}

	/**
	 * Adds a date every dayEvery days from startOn, up to and including endOn. For example,
	 * starting on the 10th and ending on the 20th with dayEvery 3 gives the 10th, 13th, 16th and
	 * 19th. endOn takes precedence over maxOccurencies. dayEvery must be positive, since zero
	 * never advances past the end date.
	 */
	public static void prepareDaily(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate playDate = schedulerJson.getStartOn();
		if (schedulerJson.getEndOn() != null) {
			while(!playDate.isAfter(schedulerJson.getEndOn())) {
				playDateList.add(playDate);
				playDate = playDate.plusDays(schedulerJson.getDayEvery());
            }
		} else if(schedulerJson.getMaxOccurencies() != null) {
			// A count bound yields exactly maxOccurencies dates, computed from the start, not
			// cumulatively.
			for (int i = 0; i < schedulerJson.getMaxOccurencies(); i++) {
				playDateList.add(playDate.plusDays((long) i * schedulerJson.getDayEvery()));
			}
		} else {
			// With no end date and no count, dates are produced for one year, up to and including
			// the same day a year after startOn.
			while(!playDate.isAfter(schedulerJson.getStartOn().plusYears(1))) {
				playDateList.add(playDate);
				playDate = playDate.plusDays(schedulerJson.getDayEvery());
			}
		}
	}

	/**
	 * Like prepareDaily but with a step of one day, keeping only Monday to Friday. The end date, a
	 * count, or a one-year window bounds the list, checked in that order.
	 */
	public static void prepareWorkingDays(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate playDate = schedulerJson.getStartOn();
		if (schedulerJson.getEndOn() != null) {
			while(!playDate.isAfter(schedulerJson.getEndOn())) {
				if (isWorkingDay(playDate)) {
					playDateList.add(playDate);
				}
				playDate = playDate.plusDays(1);
            }
		} else if(schedulerJson.getMaxOccurencies() != null) {
			// The start is first moved to a weekday and, after each add, moved to the next
			// weekday. Every pass therefore adds one date, e.g. a Saturday start with a count of 3
			// gives Monday, Tuesday and Wednesday.
			while (!isWorkingDay(playDate)) {
				playDate = playDate.plusDays(1);
			}
			for (int i = 0; i < schedulerJson.getMaxOccurencies(); i++) {
				if (isWorkingDay(playDate)) {
					playDateList.add(playDate);
				}
				do {
					playDate = playDate.plusDays(1);
				} while (!isWorkingDay(playDate));
			}
		} else {
			while(!playDate.isAfter(schedulerJson.getStartOn().plusYears(1))) {
				if (isWorkingDay(playDate)) {
					playDateList.add(playDate);
				}
				playDate = playDate.plusDays(1);
			}
		}
	}

	/**
	 * Only Saturday and Sunday are excluded; holidays are not considered.
	 */
	private static boolean isWorkingDay(final LocalDate ld) {
		final DayOfWeek day = DayOfWeek.of(ld.get(ChronoField.DAY_OF_WEEK));
		return day != DayOfWeek.SUNDAY && day != DayOfWeek.SATURDAY;
	}

	/**
	 * Expands a weekly rule into dates. Each selected weekday is first placed within the
	 * Monday-to-Sunday week of startOn, and those seeds are then shifted by count*weekEvery weeks.
	 * Dates before startOn are skipped, so a seed placed earlier in the first week only appears
	 * from the next repeat onward.
	 */
	public static void prepareWeekly(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		List<LocalDate> tempDateList = new ArrayList<>();
		if (Boolean.TRUE.equals(schedulerJson.getOnMon())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.MONDAY, schedulerJson.getStartOn());
		}
		if (Boolean.TRUE.equals(schedulerJson.getOnTue())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.TUESDAY, schedulerJson.getStartOn());
		}
		if (Boolean.TRUE.equals(schedulerJson.getOnWed())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.WEDNESDAY, schedulerJson.getStartOn());
		}
		if (Boolean.TRUE.equals(schedulerJson.getOnThu())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.THURSDAY, schedulerJson.getStartOn());
		}
		if (Boolean.TRUE.equals(schedulerJson.getOnFri())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.FRIDAY, schedulerJson.getStartOn());
		}
		if (Boolean.TRUE.equals(schedulerJson.getOnSat())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.SATURDAY, schedulerJson.getStartOn());
		}
		if (Boolean.TRUE.equals(schedulerJson.getOnSun())) {
			weeklyDateListAdder(tempDateList, DayOfWeek.SUNDAY, schedulerJson.getStartOn());
		}
		// Sorting by date puts the week in calendar order so that get(0) is the earliest
		// candidate. At least one weekday must be selected, because with none the get(0) calls
		// below throw.
		tempDateList = tempDateList.stream().sorted().toList();

		// A worked case: start on a Wednesday with Monday and Friday selected, every 2 weeks,
		// ending 20 days later. The Monday seed lies 2 days before the start and is skipped, the
		// Friday two days after is added, then the Monday and Friday 12 and 16 days after the
		// start. The next Monday, 26 days after, is past the end and stops both loops.
		if (schedulerJson.getEndOn() != null) {
			LocalDate dateCursor = tempDateList.get(0);
			for (int count = 0; dateCursor.isBefore(schedulerJson.getEndOn()); count++) {
				for (LocalDate tempDate : tempDateList) {
					tempDate = tempDate.plusWeeks((long) count * schedulerJson.getWeekEvery());
					dateCursor = tempDate;
					if (dateCursor.isAfter(schedulerJson.getEndOn())) {
						break;
					}
					if (!tempDate.isBefore(schedulerJson.getStartOn()) && !tempDate.isAfter(schedulerJson.getEndOn())) {
						playDateList.add(tempDate);
					}
				}
			}
		} else if(schedulerJson.getMaxOccurencies() != null) {
			// The count branch stops as soon as the list holds maxOccurencies dates, and it counts
			// entries already in playDateList before the call. The isEmpty guard ends it when no
			// weekday is selected.
			for (int count = 0; !tempDateList.isEmpty() && playDateList.size() < schedulerJson.getMaxOccurencies(); count++) {
				for (LocalDate tempDate : tempDateList) {
					tempDate = tempDate.plusWeeks((long) count * schedulerJson.getWeekEvery());
					if (!tempDate.isBefore(schedulerJson.getStartOn())) {
						playDateList.add(tempDate);
					}
					if (playDateList.size() == schedulerJson.getMaxOccurencies()) {
						break;
					}
				}
			}
		} else {
			// The no-end branch uses the same loop as the end-date branch, with the end set one
			// year after startOn.
			LocalDate dateCursor = tempDateList.get(0);
			LocalDate nextYear = schedulerJson.getStartOn().plusYears(1);
			for (int count = 0; dateCursor.isBefore(nextYear); count++) {
				for (LocalDate tempDate : tempDateList) {
					tempDate = tempDate.plusWeeks((long) count * schedulerJson.getWeekEvery());
					dateCursor = tempDate;
					if (dateCursor.isAfter(nextYear)) {
						break;
					}
					if (!tempDate.isBefore(schedulerJson.getStartOn()) && !tempDate.isAfter(nextYear)) {
						playDateList.add(tempDate);
					}
				}
			}
		}
	}

	/**
	 * Starts a monthly specific-day rule at dayInMonth in the month of startOn. A day the month
	 * lacks, e.g. 31 in a 30-day month, falls back to that month's last day. A day before startOn
	 * moves a month ahead, e.g. a start on the 20th with dayInMonth 5 begins on the 5th of the
	 * next month.
	 */
	public static void prepareMonthlySpecific(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate startDay;
		try {
			startDay = schedulerJson.getStartOn().withDayOfMonth(schedulerJson.getDayInMonth());
		}
		catch (DateTimeException exception) {
			startDay = schedulerJson.getStartOn().with(TemporalAdjusters.lastDayOfMonth());
		}
		if (startDay.isBefore(schedulerJson.getStartOn())) {
			startDay = startDay.plusMonths(1);
		}

		fillPlayDateList(startDay, schedulerJson, playDateList);
	}
	
	/**
	 * Starts at the given nth weekday in the month of startOn, or in the following month when that
	 * date falls before startOn. For example, with a start on the 20th and the 2nd Tuesday falling
	 * on the 10th, the first date is the 2nd Tuesday of next month. DaysEnum names must match
	 * DayOfWeek names, or valueOf throws.
	 */
	public static void prepareMonthlyWeekDay(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate startDay = schedulerJson.getStartOn().with(TemporalAdjusters.dayOfWeekInMonth(schedulerJson.getMonthlyWeekInMonth().getCode(),
																					DayOfWeek.valueOf(schedulerJson.getDayInWeek().name())));
		if (startDay.isBefore(schedulerJson.getStartOn())) {
			startDay = schedulerJson.getStartOn().plusMonths(1).with(TemporalAdjusters.dayOfWeekInMonth(schedulerJson.getMonthlyWeekInMonth().getCode(),
																				   DayOfWeek.valueOf(schedulerJson.getDayInWeek().name())));
		}

		fillPlayDateList(startDay, schedulerJson, playDateList);
	}

	/**
	 * Starts at the given month and day in the year of startOn, falling back to that month's last
	 * day when the day does not exist, e.g. February with day 30. A result before startOn moves to
	 * the next year.
	 */
	public static void prepareYearlySpecific(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate startDay;
		try {
			startDay = schedulerJson.getStartOn().withMonth(schedulerJson.getMonth().getCode()).withDayOfMonth(schedulerJson.getDayInMonth());
		}
		catch (DateTimeException ex) {
			startDay = schedulerJson.getStartOn().withMonth(schedulerJson.getMonth().getCode()).with(TemporalAdjusters.lastDayOfMonth());
		}
		if (startDay.isBefore(schedulerJson.getStartOn())) {
			startDay = startDay.plusYears(1);
		}

		fillPlayDateList(startDay, schedulerJson, playDateList);
	}

	/**
	 * Starts at the nth weekday of the given month in startOn's year, or in the next year when
	 * that date precedes startOn. The week code is passed as the ordinal that
	 * TemporalAdjusters.dayOfWeekInMonth takes.
	 */
	public static void prepareYearlyWeekDay(PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate startDay = schedulerJson.getStartOn().withMonth(schedulerJson.getMonth().getCode())
								.with(TemporalAdjusters.dayOfWeekInMonth(schedulerJson.getYearlyWeekInMonth().getCode(), DayOfWeek.valueOf(schedulerJson.getDayInWeek().name())));
		if (startDay.isBefore(schedulerJson.getStartOn())) {
			startDay = schedulerJson.getStartOn().plusYears(1).withMonth(schedulerJson.getMonth().getCode())
						.with(TemporalAdjusters.dayOfWeekInMonth(schedulerJson.getYearlyWeekInMonth().getCode(), DayOfWeek.valueOf(schedulerJson.getDayInWeek().name())));
		}

		fillPlayDateList(startDay, schedulerJson, playDateList);
	}

	/**
	 * Places a weekday in the same Monday-to-Sunday week as startOn. For example, with a Wednesday
	 * start, Friday (5, not below 3) gives the Friday two days later, and Monday (1, below 3)
	 * gives the Monday two days earlier.
	 */
	private static void weeklyDateListAdder(List<LocalDate> tempDateList, DayOfWeek day, LocalDate startOn) {
		if (day.getValue() >= startOn.getDayOfWeek().getValue()) {
            tempDateList.add(startOn.with(TemporalAdjusters.nextOrSame(day)));
        } else {
        	tempDateList.add(startOn.with(TemporalAdjusters.previousOrSame(day)));
        }
	}

	/**
	 * Adds the start day and its repeats under the end rule. Each loop test runs before addNext
	 * adds the current date, so an end-date bound keeps only dates on or before endOn, and NO_END
	 * stops one year after startOn. An end type outside the three handled here, including null,
	 * adds nothing.
	 */
	private static void fillPlayDateList(LocalDate startDay, PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList) {
		LocalDate tempDay = startDay;
		
		if (DbitfESchedulerEndType.END_BY_DATE.equals(schedulerJson.getEndOnType())) {
			for (int count = 1; !tempDay.isAfter(schedulerJson.getEndOn()); count++) {
				tempDay = addNext(startDay, tempDay, schedulerJson, playDateList, count);
			}
		} else if (DbitfESchedulerEndType.END_BY_OCCURENCIES.equals(schedulerJson.getEndOnType())) {
			// The bound counts every entry in playDateList, including any present before the call,
			// and ends once maxOccurencies entries are there.
			for (int count = 1; playDateList.size() < schedulerJson.getMaxOccurencies(); count++) {
				tempDay = addNext(startDay, tempDay, schedulerJson, playDateList, count);
			}
		} else if (DbitfESchedulerEndType.NO_END.equals(schedulerJson.getEndOnType())) {
			LocalDate nextYear = schedulerJson.getStartOn().plusYears(1);
			for (int count = 1; !tempDay.isAfter(nextYear); count++) {
				tempDay = addNext(startDay, tempDay, schedulerJson, playDateList, count);
			}
		}
	}

	/**
	 * Adds the current date and returns the next one. The next date is always derived from
	 * startDay plus count periods, never from the previous date, so a day clamped in a short month
	 * does not carry into later months. For weekday rules the nth weekday is recomputed in the
	 * shifted month.
	 */
	private static LocalDate addNext(LocalDate startDay, LocalDate tempDay, PeriodSchedulerJson schedulerJson, List<LocalDate> playDateList, int count) {
		playDateList.add(tempDay);
		if (schedulerJson.getRepeatType().equals(RecureEveryEnum.MONTH)) {
			tempDay = startDay.plusMonths((long) count * schedulerJson.getMonthEvery());
			if (schedulerJson.getMonthlyWeekInMonth() != null) {
				tempDay = tempDay.with(TemporalAdjusters.dayOfWeekInMonth(schedulerJson.getMonthlyWeekInMonth().getCode(), DayOfWeek.valueOf(schedulerJson.getDayInWeek().name())));
			}
		} else
		if (schedulerJson.getRepeatType().equals(RecureEveryEnum.YEAR)) {
			tempDay = startDay.plusYears((long) count * schedulerJson.getYearEvery());
			if (schedulerJson.getYearlyWeekInMonth() != null) {
				tempDay = tempDay.with(TemporalAdjusters.dayOfWeekInMonth(schedulerJson.getYearlyWeekInMonth().getCode(),
						DayOfWeek.valueOf(schedulerJson.getDayInWeek().name())));
			}
		}

		// A day in month of 31 means the last day of the month. For example, a start clamped to
		// the 30th, moved one month on, lands on the 30th and is then pushed to the 31st when that
		// month has one, or kept at the end of February.
		if (schedulerJson.getDayInMonth() != null) {
			if (schedulerJson.getDayInMonth() == 31) {
				tempDay = tempDay.with(TemporalAdjusters.lastDayOfMonth());
			}
		}
		return tempDay;
	}

	/**
	 * Points the scheduler's colour mapping at colorId, creating a SCHEDULER-type mapping for it
	 * when none exists. A single save covers both the create and the update case.
	 */
	public static void persistColor(Integer colorId, Integer schedulerId,
									AamColourDao aamColourDao, AamColourMapDao aamColourMapDao) {
		// The returned colour is discarded, so the lookup only makes getColor run for this id
		// before any mapping is written.
		aamColourDao.getColor(colorId);

		Optional<AamColourMap> aamColourMapOpt = aamColourMapDao.getSchedulerColorMap(schedulerId);
		AamColourMap colorMap = aamColourMapOpt.orElseGet(() -> {
			AamColourMap aamColourMap = new AamColourMap();
			aamColourMap.setObjectid(schedulerId);
			aamColourMap.setType(NetspkEAamColouringType.SCHEDULER.getCode());
			return aamColourMap;
		});
		colorMap.setColourid(colorId);
		aamColourMapDao.save(colorMap);
	}

	/**
	 * Builds the full view of the scheduler as of now and compares it with the given period view.
	 * The result rests on how PeriodSchedulerJson.equals treats the SchedulerJson candidate.
	 */
	public static boolean isSchedulerInPeriod(DbItfSchedulers scheduler, PeriodSchedulerJson periodSchedulerJson,
											  AamPropSourceDao aamPropSourceDao, AamPropDao aamPropDao, AamSchedEventDao aamSchedEventDao,
											  AamDevSourceDao aamDevSourceDao,
											  AamPlaylistItemDao aamPlaylistItemDao, AamLibraryItemDao aamLibraryItemDao, AamColourMapDao aamColourMapDao,
											  DbItfSchedulerTimesDao dbItfSchedulerTimesDao, DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao,
											  AamColourDao aamColourDao,
											  AamPropSetDao aamPropSetDao,
											  AamTemporaryDao aamTemporaryDao,
											  AamTmplBindDao aamTmplBindDao) {

		SchedulerJson schedulerCandidate = transformToJson(scheduler,
				aamPropSourceDao, aamPropDao, aamSchedEventDao, aamDevSourceDao,
				aamPlaylistItemDao, aamLibraryItemDao, aamColourMapDao,
				dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao, aamTemporaryDao, aamTmplBindDao);
		return periodSchedulerJson.equals(schedulerCandidate);

	}

	/**
	 * Throws 409 CONFLICT when any specific time of the day schedule overlaps a specific time of
	 * another scheduler in the same template. Relative times do not take part. The scheduler's own
	 * id is excluded, so an edited schedule is not compared with its stored self.
	 */
	public static void validateTemplateOverlap(DaySchedulerJson daySchedulerJson, Long templateSetId, AamTmplDao aamTmplDao, TemplateDaosComposite templateDaosComposite) {
		TemplateJson templateJson = getTemplateBySetId(templateSetId, aamTmplDao, templateDaosComposite);
		// get daily times from template and exclude daySchedulerJson if available
		List<StartEnd> templateTimes = getTemplateTimes(templateJson, daySchedulerJson.getId());
		// get times from daySchedulerJson
		List<StartEnd> schedulerTimes = getTemplateTimes(daySchedulerJson, templateJson.getType());
		// check for overlap
		for (StartEnd templateTime : templateTimes) {
			for (StartEnd schedulerTime : schedulerTimes) {
				if (isOverlap(templateTime, schedulerTime)) {
					throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_CALENDAR_TIMES_OVERLAPPED,
																		               HttpStatus.CONFLICT.value()));
				}
			}
		}
	}

	/**
	 * Times clash when their starts are equal, or their non-null ends are equal, or both have ends
	 * and the ranges truly intersect. For example, 07:00-08:00 against 07:30-08:30 clashes, while
	 * 07:00-08:00 against 08:00-09:00 only touches and passes. A point at 07:30 (start equals end)
	 * clashes with 07:00-08:00, but a point at 08:00 does not.
	 */
	private static boolean isOverlap(StartEnd templateTime, StartEnd schedulerTime) {
		if (templateTime.start.equals(schedulerTime.start) || (templateTime.end != null && templateTime.end.equals( schedulerTime.end))) {
			return true;
		}
		if (templateTime.end != null && schedulerTime.end != null) {
			return templateTime.end.isAfter(schedulerTime.start) && templateTime.start.isBefore(schedulerTime.end);
		}
		return false;
	}

	/**
	 * Collects the times of every scheduler in the template's sets. With a non-null id, entries
	 * with that id are skipped, and so are entries that have no id yet.
	 */
	private static List<StartEnd> getTemplateTimes(TemplateJson templateJson, Integer schedulerId) {
		List<StartEnd> times = new ArrayList<>();
		if (templateJson.getTemplateSets() != null) {
			for (TemplateSetJson templateSetJson : templateJson.getTemplateSets()) {
				if (templateSetJson.getSchedulers() == null) {
					continue;
				}
				for (DaySchedulerJson daySchedulerJson : templateSetJson.getSchedulers()) {
					if (schedulerId == null || (daySchedulerJson.getId() != null && !daySchedulerJson.getId().equals(schedulerId))) {
						List<StartEnd> schedTimes = getTemplateTimes(daySchedulerJson, templateJson.getType());
						times.addAll(schedTimes);
					}
				}
			}
		}
		return times;
	}

	/**
	 * Only specific times are collected. For ANNOUNCEMENT templates each time becomes a point
	 * whose end equals its start, so isOverlap tests whether it falls inside another range. Other
	 * categories keep the real end, which may be null for an open-ended time.
	 */
	private static List<StartEnd> getTemplateTimes(DaySchedulerJson schedulerJson, NetspkEAamSourceCategory category) {
		List<StartEnd> times = new ArrayList<>();
		if (schedulerJson.getSpecificTimes() != null) {
			for (SpecificTimeJson time : schedulerJson.getSpecificTimes()) {
				final LocalTime startTime = time.getStartTime();
				LocalTime endTime = null;
				if (category.equals(NetspkEAamSourceCategory.ANNOUNCEMENT)) {
					// this is necessary to validate this particular case
					//    <07:00
					// 07:00-08:00
					endTime = startTime;
				}
				else {

					endTime = time.getEndTime();
				}
				times.add(new StartEnd(startTime, endTime));
			}
		}
		return times;
	}

	/**
	 * A start-and-end pair for overlap checks; end may be null, which isOverlap only ever compares
	 * for equality.
	 */
	private static class StartEnd{
		LocalTime start;
		LocalTime end;
		public StartEnd(LocalTime start, LocalTime end){
			this.start = start;
			this.end = end;
		}
	}

	/**
	 * Resolves the set id to its template's id, reloads the full template and converts it with
	 * TemplateUtil. A null full template is reported as an invalid templateSetId.
	 */
	private static TemplateJson getTemplateBySetId(Long templateSetId, AamTmplDao aamTmplDao, TemplateDaosComposite templateDaosComposite) {
		AamTmpl aamTmpl = aamTmplDao.getSimpleBySetId(templateSetId);
		aamTmpl = aamTmplDao.getById(aamTmpl.getId());
		if (aamTmpl == null) {
			throw AxisErrorException.reportInvalidValue("templateSetId", "Template with id " + templateSetId + " not found");
		}
		return TemplateUtil.convertToTemplateJson(aamTmpl, templateDaosComposite);
	}

}
