/*
 * Reads and writes scheduler calendar entries (table alias "c") together with their scheduler
 * ("dis"), going through the nnmapper library with the DSConf given to the constructor. Several
 * reads start from preparePreBasicQuery, which writes a fixed join chain from the scheduler to
 * either one property source or a property set's sources, their device sources, categories and
 * properties, event text and the scheduler's colour. It then appends a condition for each zone,
 * source, time-window and category argument that is not null, and prepareBasicQuery adds the
 * non-deleted filter on top. The resulting AppendableQuery is wrapped in a SimpleQuery and passed
 * to a Relation whose joins and aliases mirror that SQL, so the mapper can fill the nested
 * objects. create and update set a null deleted flag to false before saving, while isOverlapped
 * and getSimilarCalendars assemble their SQL on their own.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamColour;
import com.dortedex.aam.admin.db.model.sub.AamColourMap;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSetSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSchedEvent;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplBind;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;
import cz.nn.nnmapper.AppendableQuery;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring bean whose fields are both final and set at construction, so calls share no changing
 * state.
 */
@Component
public class DbItfSchedulerCalendarDaoImpl implements DbItfSchedulerCalendarDao {

	/**
	 * Data source configuration passed to every Relation call in this class.
	 */
	private final DSConf dsConf;
	/**
	 * Mapping tree for full reads; its aliases (c, dis, aps, ads, ac, ap, apst, apss, apsc, adsc,
	 * acg, app, acms, acs, ase, atxp1, atxs1, atb, at) are the same ones written into the SQL by
	 * preparePreBasicQuery, so renaming one on either side means renaming it on the other. apss is
	 * ToMany because a property set links to many property sources, and the join gives one SQL row
	 * for each of them.
	 */
	private final Relation<DbItfSchedulerCalendar> SELECT_RELATION = new Relation<>(DbItfSchedulerCalendar.class)
			.withAlias("c")
			.withJoins(
					new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis")
							.withJoins(new ToOnePrim<>(AamPropSource.class).withAlias("aps")
									.withJoins(new ToOnePrim<>(AamDevSource.class).withAlias("ads")
											.withJoins(new ToOnePrim<>(AamCategory.class).withAlias("ac")),
											new ToOnePrim<>(AamProp.class).withAlias("ap")),
									new ToOnePrim<>(AamPropSet.class).withAlias("apst")
											.withJoins(new ToMany<>(AamPropSetSource.class).withAlias("apss")
													.withJoins(new ToOnePrim<>(AamPropSource.class).withAlias("apsc")
															.withJoins(
																	new ToOnePrim<>(AamDevSource.class).withAlias("adsc")
																			.withJoins(
																					new ToOnePrim<>(AamCategory.class)
																							.withAlias("acg")),
																	new ToOnePrim<>(AamProp.class).withAlias("app")))),
									new ToOne<>(AamColourMap.class).withAlias("acms").withJoins(
											new ToOnePrim<>(AamColour.class).withAlias("acs")),
									new ToOnePrim<>(AamSchedEvent.class).withAlias("ase")
											.withJoins(
													new ToOnePrim<>(AamTextProfile.class).withAlias("atxp1"),
													new ToOnePrim<>(AamTextSource.class).withAlias("atxs1")),

									new ToOnePrim<>(AamTmplBind.class).withAlias("atb")
											.withJoins(new ToOnePrim<>(AamTmpl.class).withAlias("at"))
					));

	public DbItfSchedulerCalendarDaoImpl(final DSConf dsConf) {
		this.dsConf = dsConf;
	}

	/**
	 * Same joins and filters as preparePreBasicQuery, but rows flagged deleted are excluded; used
	 * by the reads that should only see live entries.
	 */
	private AppendableQuery prepareBasicQuery(
			Integer zoneId,
			Integer sourceId,
			LocalDateTime from,
			LocalDateTime to,
			boolean toExcluding,
			boolean fromExcluding,
			NetspkEAamSourceCategory category
	) {
		AppendableQuery appendableQuery = preparePreBasicQuery(zoneId, sourceId, from, to, toExcluding, fromExcluding, category);
		// Appended after the optional filters and joined to them with them all applying, so a row
		// must pass every condition.
		appendableQuery.appendCondition("c.deleted = false", Map.of());
		return appendableQuery;
	}

	/**
	 * Each argument that is null drops its filter, so with every argument null this returns all
	 * calendar rows that survive the inner joins. Because acms and acs are inner joins, a calendar
	 * whose scheduler has no colour map row of type '8' never appears in any query built here.
	 */
	private AppendableQuery preparePreBasicQuery(
			Integer zoneId,
			Integer sourceId,
			LocalDateTime from,
			LocalDateTime to,
			boolean toExcluding,
			boolean fromExcluding,
			NetspkEAamSourceCategory category
	) {
		// dis.type picks the branch: with the AAM_PROP_SOURCE code the aps chain fills and the
		// apst chain stays null, with the AAM_PROP_SET code it is the other way round, both keyed
		// by dis.extid. A property-set event therefore yields one SQL row per set source.
		AppendableQuery appendableQuery = new AppendableQuery(
				"join db_itf_schedulers dis on dis.id=c.schedulerid "
						+ "left join aam_tmpl_bind atb on atb.objectid=dis.id and atb.objecttype="
						+ NetspkEAamTmplBindType.SCHED.getCode()
						+ " left join aam_tmpl at on at.id=atb.tmplid "
						+ "left join aam_prop_source aps on dis.extid=aps.id and dis.type="
						+ DbitfESchedulerType.AAM_PROP_SOURCE.getCode()
						+ " left join aam_dev_source ads on ads.id=aps.sourceid "
						+ "left join aam_category ac on (ads.categoryid = ac.id) "
						+ "left join aam_prop ap on aps.propid=ap.id "
						+ "left join aam_prop_set apst on dis.extid=apst.id and dis.type="
						+ DbitfESchedulerType.AAM_PROP_SET.getCode()
						+ " left join aam_prop_set_source apss on apss.propsetid=apst.id "
						+ "left join aam_prop_source apsc on apsc.id=apss.propsourceid "
						+ "left join aam_dev_source adsc on adsc.id=apsc.sourceid "
						+ "left join aam_category acg on (adsc.categoryid = acg.id) "
						+ "left join aam_prop app on apsc.propid=app.id "
						+ "left join aam_sched_event ase on ase.id=dis.id"
						+ " left join aam_text_profile atxp1 on (atxp1.id = ase.textprofileid)"
						+ " left join aam_text_source atxs1 on (atxs1.id = ase.textsourceid)"
						+ " join aam_colour_map acms on (acms.objectid = dis.id and acms.type = '8')"
						+ " join aam_colour acs on acs.id = acms.colourid");
		// Matches the zone through either branch. For example, with zoneId 5 a property-set event
		// is kept if any of its set sources has a property with objectid 5.
		if (zoneId != null) {
			appendableQuery.appendCondition("(ap.objectid=:zoneId or app.objectid=:zoneId)",
					Map.of("zoneId", zoneId));
		}
		// Same either-branch rule as the zone filter, comparing the device source id of the single
		// source or of any set source.
		if (sourceId != null) {
			appendableQuery.appendCondition("(ads.id=:sourceId or adsc.id=:sourceId)",
					Map.of("sourceId", sourceId));
		}
		// Keeps events that end at or after from, or strictly after it when fromExcluding is set;
		// the end is starttime plus "length" minutes. Example: start 10:00, length 30, from 10:30
		// is kept with <= and dropped with <.
		if (from != null) {
			appendableQuery.appendCondition(":startTime " + (fromExcluding ? "<" : "<=") + " " + "c.starttime + c.\"length\" * INTERVAL '1 minute'", Map.of("startTime", from));
		}
		// Only the start is compared with to, so together with the from filter this keeps events
		// that overlap the window. Example: to 10:00 keeps an event starting at 10:00 unless
		// toExcluding is set.
		if (to != null) {
			appendableQuery.appendCondition("c.starttime " + (toExcluding ? "<" : "<=") + " :endTime", Map.of("endTime", to));
		}
		// The enum's code is compared with the category type of either branch.
		if (category != null) {
			appendableQuery.appendCondition("(ac.type=:category or acg.type=:category)", Map.of("category", category.getCode()));
		}
		return appendableQuery;
	}

	/**
	 * Returns non-deleted events matching every filter that is not null. limit goes into a SQL
	 * LIMIT, which counts joined rows, and a property-set event can make several of them; a null
	 * limit means no LIMIT clause.
	 */
	@Override
	public List<DbItfSchedulerCalendar> selectEvents(
			Integer zoneId,
			Integer sourceId,
			LocalDateTime from,
			LocalDateTime to,
			boolean toExcluding,
			boolean fromExcluding,
			NetspkEAamSourceCategory category,
			Integer limit
	) {
		AppendableQuery appendableQuery = prepareBasicQuery(
				zoneId, sourceId, from, to, toExcluding, fromExcluding, category);
		SimpleQuery simpleQuery;
		if (limit != null) {
			simpleQuery = new SimpleQuery(appendableQuery, "LIMIT :limit", Map.of("limit", limit));
		} else {
			simpleQuery = new SimpleQuery(appendableQuery);
		}
		return SELECT_RELATION.selectMany(dsConf, simpleQuery);
	}

	@Override
	public List<DbItfSchedulerCalendar> selectEvents(LocalDateTime from, LocalDateTime to) {
		// A null id list means no id filter, so this gives all non-deleted events overlapping the
		// window, both bounds inclusive.
		return selectEvents(null, from, to);
	}

	/**
	 * Both bounds are inclusive; with eventIds null the result is the same as the two-argument
	 * overload.
	 */
	@Override
	public List<DbItfSchedulerCalendar> selectEvents(List<Integer> eventIds, LocalDateTime from, LocalDateTime to) {
		AppendableQuery appendableQuery = prepareBasicQuery(
				null, null, from, to, false, false, null);
		if (eventIds != null) {
			appendableQuery.appendCondition("c.id in (:eventIds)", Map.of("eventIds", eventIds));
		}
		return SELECT_RELATION.selectMany(dsConf, new SimpleQuery(appendableQuery));
	}

	/**
	 * fromExcluding is true here, so an event ending exactly at from is dropped: start 9:00,
	 * length 60, from 10:00 is not returned.
	 */
	@Override
	public List<DbItfSchedulerCalendar> selectEventsByScheduler(
			Integer schedulerId,
			LocalDateTime from,
			LocalDateTime to
	) {
		AppendableQuery appendableQuery = prepareBasicQuery(
				null, null, from, to, false, true, null);
		// Appended last and combined with the deleted and window filters, so only live entries of
		// this one scheduler are returned.
		appendableQuery.appendCondition("c.schedulerid = :schedulerId", Map.of("schedulerId", schedulerId));
		return SELECT_RELATION.selectMany(dsConf, new SimpleQuery(appendableQuery));
	}

	/**
	 * True when at least one matching row is either flagged exception and not deleted, or not
	 * flagged exception but deleted. The lower time bound is always inclusive; only the upper one
	 * follows toExcluding.
	 */
	@Override
	public Boolean hasExceptions(
			Integer schedulerId,
			Integer zoneId,
			Integer sourceId,
			LocalDateTime from,
			LocalDateTime to,
			boolean toExcluding,
			NetspkEAamSourceCategory category
	) {
		// Lighter mapping than SELECT_RELATION, without colour, event text or template objects,
		// since the rows are only counted for emptiness.
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class)
				.withAlias("c")
				.withJoins(
						new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis")
								.withJoins(
										new ToOnePrim<>(AamPropSource.class).withAlias("aps")
												.withJoins(new ToOnePrim<>(AamDevSource.class).withAlias("ads"),
														new ToOnePrim<>(AamProp.class).withAlias("ap")),
										new ToOnePrim<>(AamPropSet.class).withAlias("apst")
												.withJoins(
														new ToMany<>(AamPropSetSource.class).withAlias("apss")
																.withJoins(
																		new ToOnePrim<>(AamPropSource.class).withAlias("apsc")
																				.withJoins(
																						new ToOnePrim<>(AamDevSource.class)
																								.withAlias("adsc").withJoins(
																										new ToOnePrim<>(AamCategory.class).withAlias("acg")),
																						new ToOnePrim<>(AamProp.class).withAlias("app")
																				)
																		)
																)
								)
				);
		// The pre-basic variant is needed because prepareBasicQuery would add c.deleted = false
		// and hide the deleted non-exception rows this check looks for.
		AppendableQuery appendableQuery = preparePreBasicQuery(zoneId, sourceId, from, to, toExcluding, false, category);
		if (schedulerId != null) {
			appendableQuery.appendCondition("c.schedulerId=:schedulerId", Map.of("schedulerId", schedulerId));
		}
		// Both kinds of row in one condition: active exceptions and deleted regular entries.
		appendableQuery.appendCondition("((c.exception = true and c.deleted = false) or (c.exception = false and c.deleted = true))", Map.of());
		SimpleQuery simpleQuery = new SimpleQuery(appendableQuery);
		List<DbItfSchedulerCalendar> resultList = relation.selectMany(dsConf, simpleQuery);
		return !resultList.isEmpty();
	}

	@Override
	public void update(DbItfSchedulerCalendar event) {
		// A null deleted flag is stored as false, so the c.deleted = false filters in the reads
		// match the saved row.
		if (event.getDeleted() == null) {
			event.setDeleted(false);
		}
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class)
				.withAlias("c");
		relation.save(dsConf, event);
	}

	@Override
	public DbItfSchedulerCalendar getById(int id) {
		// No joins, so the returned entry carries no scheduler or related objects.
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class)
				.withAlias("c");
		return relation.loadOneById(dsConf, id);
	}

	/**
	 * No alias and no deleted filter, so rows flagged deleted are returned as well.
	 */
	@Override
	public List<DbItfSchedulerCalendar> getByTimeId(int timeId) {
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class);
		return relation.selectMany(dsConf, "where timeid=:timeid", Map.of("timeid", timeId));
	}

	@Override
	public List<DbItfSchedulerCalendar> getBySchedulerId(Integer schedulerid) {
		final Relation<DbItfSchedulerCalendar> calRelation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("disc");
		return calRelation.selectMany(dsConf, "where disc.schedulerid=:schedulerid", Map.of("schedulerid", schedulerid));
	}

	@Override
	public List<DbItfSchedulerCalendar> getBySchedulerIds(List<Integer> schedulerids, boolean onlyNotDeleted) {
		final Relation<DbItfSchedulerCalendar> calRelation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("disc");
		AppendableQuery appendableQuery = new AppendableQuery("");
		appendableQuery.appendCondition("disc.schedulerid in (:schedulerids)", Map.of("schedulerids", schedulerids));
		if (onlyNotDeleted) {
			appendableQuery.appendCondition("disc.deleted=:onlyNotDeleted", Map.of("onlyNotDeleted", false));
		}
		return calRelation.selectMany(dsConf, appendableQuery);
	}

	/**
	 * Finds other calendar entries that look the same as event: same start, same length, same
	 * effective name and same effective colour. The effective name is the entry's own name, or its
	 * scheduler's name when it has none. Each criterion is added only when its value is not null,
	 * and the entry with event's own id is left out.
	 */
	@Override
	public List<DbItfSchedulerCalendar> getSimilarCalendars(final DbItfSchedulerCalendar event, final Integer colourId) {

		// amps is the scheduler's colour map and ampc the entry's own; the aliases match the joins
		// in appendJoinSqls.
		final Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("c").withJoins(new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis").withJoins(new ToOne<>(AamColourMap.class).withAlias("amps")), new ToOne<>(AamColourMap.class).withAlias("ampc"));
		List<String> appendWhereSqls = new ArrayList<>();
		List<String> appendJoinSqls = new ArrayList<>();
		Map<String, Object> paramsMap = new HashMap<>();

		// Type 9 maps are keyed by calendar id and type 8 by scheduler id; both are left joins, so
		// a missing map leaves nulls that the colour condition below handles.
		appendJoinSqls.add(" left join aam_colour_map ampc on (ampc.objectid = c.id and ampc.type = 9) left join aam_colour_map amps on (amps.objectid = c.schedulerid and amps.type = 8) ");
		appendJoinSqls.add(" join db_itf_schedulers dis on c.schedulerid = dis.id ");

		if (colourId != null) {
			// the calendar's own colour wins, otherwise the scheduler's colour is used
			appendWhereSqls.add("(ampc.colourid = :colourId or (ampc.colourid is null and amps.colourid = :colourId))");
			paramsMap.put("colourId", colourId);
		}
		if (event.getStarttime() != null) {
			appendWhereSqls.add("c.starttime = :starttime");
			paramsMap.put("starttime", event.getStarttime());
		}
		if (event.getLength() != null) {
			appendWhereSqls.add("c.length = :length");
			paramsMap.put("length", event.getLength());
		}
		if (event.getName() != null) {
			// Example with name "A": matches an entry named "A", or an unnamed entry whose
			// scheduler is named "A".
			appendWhereSqls.add("((c.name is not null and c.name = :name) or (c.name is null and dis.name is not null and dis.name = :name))");
			paramsMap.put("name", event.getName());
		} else if (event.getSchedulerid() != null) {
			// When event has no name, the name of its scheduler is looked up by subquery and
			// compared in the same two ways as above.
			appendWhereSqls
					.add("((c.name is not null and c.name = (select tmpdis.name from db_itf_schedulers tmpdis where tmpdis.id = :schedulerid)) or (c.name is null and dis.name is not null and dis.name = (select tmpdis.name from db_itf_schedulers tmpdis where tmpdis.id = :schedulerid)))");
			paramsMap.put("schedulerid", event.getSchedulerid());
		}
		if (event.getId() != null) {
			appendWhereSqls.add("c.id != :id");
			paramsMap.put("id", event.getId());
		}

		// The join clauses must come before the where keyword, and the conditions are joined with
		// and.
		String appendSql = String.join(" ", appendJoinSqls) + " where " + String.join(" and ", appendWhereSqls);

		SimpleQuery simpleQuery = new SimpleQuery(appendSql, paramsMap);
		return relation.selectMany(dsConf, simpleQuery);
	}

	@Override
	public void delete(int eventId) {
		// Goes through the mapper's deleteOneById for the given id instead of setting the deleted
		// flag that the read filters check.
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class)
				.withAlias("c");
		relation.deleteOneById(dsConf, eventId);
	}

	@Override
	public void create(DbItfSchedulerCalendar newCalendar) {
		// Same null-to-false default as in update, so a new entry is visible to the non-deleted
		// reads.
		if (newCalendar.getDeleted() == null) {
			newCalendar.setDeleted(false);
		}
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class)
				.withAlias("c");
		relation.save(dsConf, newCalendar);
	}

	/**
	 * Returns the earliest non-deleted entry of the scheduler that starts strictly after date, or
	 * null when there is none.
	 */
	@Override
	public DbItfSchedulerCalendar selectNearestUpcomingEvent(
			Integer schedulerid,
			LocalDateTime date
	) {
		Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class)
				.withAlias("c")
				.withJoins(
						new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis")
								.withJoins(
										new ToOnePrim<>(AamPropSource.class).withAlias("aps")
												.withJoins(
														new ToOnePrim<>(AamDevSource.class).withAlias("ads")
																.withJoins(new ToOnePrim<>(AamCategory.class).withAlias("ac")),
														new ToOnePrim<>(AamProp.class).withAlias("ap")
												),
										new ToOnePrim<>(AamPropSet.class).withAlias("apst")
												.withJoins(
														new ToMany<>(AamPropSetSource.class).withAlias("apss")
																.withJoins(
																		new ToOnePrim<>(AamPropSource.class).withAlias("apsc")
																				.withJoins(
																						new ToOnePrim<>(AamDevSource.class)
																								.withAlias("adsc").withJoins(
																										new ToOnePrim<>(AamCategory.class).withAlias("acg")),
																						new ToOnePrim<>(AamProp.class).withAlias("app")
																				)
																		)
																),
										new ToOne<>(AamColourMap.class).withAlias("acms")
												.withJoins(
														new ToOnePrim<>(AamColour.class).withAlias("acs")
												),
										new ToOnePrim<>(AamSchedEvent.class).withAlias("ase")
								)
				);
		// Every window argument is null, so only the joins and the deleted filter come from the
		// shared builder.
		AppendableQuery appendableQuery = prepareBasicQuery(
				null, null, null, null, true, false, null);
		appendableQuery.appendCondition("starttime > :date and schedulerid = :schedulerid", Map.of("date", date, "schedulerid", schedulerid));
		// Sorting by start time and taking one row keeps just the earliest match.
		SimpleQuery simpleQuery = new SimpleQuery(appendableQuery, "order by starttime LIMIT :limit", Map.of("limit", 1));
		List<DbItfSchedulerCalendar> calendars = relation.selectMany(dsConf, simpleQuery);
		// An empty result becomes null instead of an exception.
		if (calendars != null && !calendars.isEmpty()) {
			return calendars.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns non-deleted entries, with no time bounds, whose scheduler id is in schedIds and
	 * whose device source, through either branch, is in sourceIds.
	 */
	@Override
	public List<DbItfSchedulerCalendar> selectEventsBySourceAndSched(
			final List<Integer> sourceIds,
			final List<Integer> schedIds
	) {
		AppendableQuery appendableQuery = prepareBasicQuery(
				null, null, null, null, false, true, null);
		appendableQuery.appendCondition("schedulerid in (:schedIds) and (adsc.id in (:sourceIds) or ads.id in (:sourceIds))", Map.of("sourceIds", sourceIds, "schedIds", schedIds));
		return SELECT_RELATION.selectMany(dsConf, new SimpleQuery(appendableQuery));
	}

	/**
	 * Empty when no row matches; the inner join also gives an empty result for an entry whose
	 * scheduler row is absent. Deleted rows are not filtered out.
	 */
	@Override
	public Optional<DbItfSchedulerCalendar> findById(Integer id) {
		final Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("c")
				.withJoins(new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis"));
		return relation.selectOneOpt(dsConf, "join db_itf_schedulers dis on c.schedulerid = dis.id " +
				"where c.id = :id", Map.of("id", id));
	}

	/**
	 * Same inner join as findById, for a set of ids, with deleted rows included.
	 */
	@Override
	public List<DbItfSchedulerCalendar> listByIds(final Set<Integer> ids) {
		final Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("c")
				.withJoins(new ToOnePrim<>(DbItfSchedulers.class).withAlias("dis"));
		return relation.selectMany(dsConf, "join db_itf_schedulers dis on c.schedulerid = dis.id " +
				"where c.id in (:ids)", Map.of("ids", ids));
	}

	/**
	 * True when another non-deleted entry for the same source and zone overlaps the interval from
	 * startTime to endTime. Zones are found through aam_zone, joined only when the property's
	 * object type is the ZONE code, once for the single-source branch (azs) and once for the
	 * property-set branch (az).
	 */
	@Override
    public boolean isOverlapped(final Integer calendarId,
                                final Integer zoneId,
                                final Integer srcId,
                                final LocalDateTime startTime,
                                final LocalDateTime endTime) {

    	final Relation<DbItfSchedulerCalendar> relation = new Relation<>(DbItfSchedulerCalendar.class).withAlias("c");

        // SQL OVERLAPS treats each period as half-open, so touching periods do not count: an entry
        // starting at 9:00 with length 60 does not overlap 10:00 to 11:00.
        String appendSql =  "join db_itf_schedulers dis on dis.id=c.schedulerid\n" +
                            "left join aam_prop_source aps on dis.extid=aps.id and dis.type=:propSourceType\n" +
                            "left join aam_dev_source ads on ads.id=aps.sourceid\n" +
                            "left join aam_prop ap on aps.propid=ap.id\n" +
                            "left join aam_zone azs on azs.id=ap.objectid and ap.objecttype=:propType\n" +
                            "left join aam_prop_set apst on dis.extid=apst.id and dis.type=:schedType\n" +
                            "left join aam_prop_set_source apss on apss.propsetid=apst.id\n" +
                            "left join aam_prop_source apsc on apsc.id=apss.propsourceid\n" +
                            "left join aam_dev_source adsc on adsc.id=apsc.sourceid\n" +
                            "left join aam_category acg on (adsc.categoryid = acg.id)\n" +
                            "left join aam_prop app on apsc.propid=app.id\n" +
                            "left join aam_zone az on az.id=app.objectid and app.objecttype=:propType\n" +
                            "left join aam_sched_event ase on ase.id=dis.id\n" +
                            "where c.deleted = false\n" +
                            "and (starttime , starttime + (length * interval '1 minute')) overlaps (timestamp '%s', timestamp '%s')\n" +
                            "and (adsc.id = :srcId or ads.id = :srcId)\n" +
                            "and c.id != :calendarId\n" +
                            "and (az.id = :zoneId or azs.id = :zoneId)\n";
        // The two timestamps are inserted into the SQL as text using LocalDateTime's ISO-8601 form
        // with its T separator, while the other values are bound as named parameters.
        appendSql = String.format(appendSql, startTime, endTime);

        // Null ids become 0 because Map.of rejects null values; a calendarId of 0 then excludes no
        // entry by id, and zoneId or srcId 0 only matches rows that have those ids.
        return !relation.selectMany(dsConf, appendSql, Map.of("calendarId", calendarId != null ? calendarId : 0,
                                                              "zoneId", zoneId != null ? zoneId : 0,
                                                              "srcId", srcId != null ? srcId : 0,
                                                              "schedType", DbitfESchedulerType.AAM_PROP_SET.getCode(),
                                                              "propSourceType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode(),
                                                              "propType", NetspkEAamPropType.ZONE.getCode()
														   )
											 ).isEmpty();
	}

}
