/*
 * Declares the data access operations for scheduler rows: loading by id, by property source or
 * property set ids, optionally narrowed to an event date, by zone, template, exception group or
 * zone with period and template category. It also covers saving, deleting and looking up a
 * scheduler's zone or source id. A single scheduler can be fetched either through load, which
 * returns the object directly, or through findById, which wraps it in an Optional.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface DbItfSchedulersDao {

	List<DbItfSchedulers> loadByPropSourceId(final int propSourceId);

	DbItfSchedulers load(final int id);

	List<DbItfSchedulers> load();

	void save(final DbItfSchedulers schedulers);

	void delete(final Integer id);

	boolean hasActiveEvent(final Integer schedulerId);

	List<DbItfSchedulers> loadByPropSetId(final int propSetId);

	List<DbItfSchedulers> loadByPropSetIds(final List<Integer> propSetIds);

	List<DbItfSchedulers> loadByPropSourceIds(
			final List<Integer> propSourceIds
	);

	List<DbItfSchedulers> loadByPropSourceIdsAndEventDate(
			final List<Integer> propSourceIds,
			final LocalDateTime eventDate
	);

	List<DbItfSchedulers> loadByPropSetIdsAndEventDate(
			final List<Integer> propSetIds,
			final LocalDateTime eventDate
	);

	void deleteByPropSourceId(final Integer propSourceId);

	Integer getZoneId(final Integer schedulerId);

	/**
	 * The type is passed because a scheduler's extid points to a property source or a property set
	 * depending on its type, as the calendar queries join dis.extid by dis.type.
	 */
	Integer getSourceId(final Integer schedulerId, final DbitfESchedulerType type);

	List<DbItfSchedulers> listByIds(final Set<Integer> ids);

	List<DbItfSchedulers> getByTemplateAndZone(final Long templateId, final Long zoneId);

	List<DbItfSchedulers> getByZoneIdWithTemplate(final Long zoneId);

	Optional<DbItfSchedulers> findById(final Integer id);

	List<DbItfSchedulers> getWithTemplateByIds(final List<Long> ids);

	List<DbItfSchedulers> getByExceptionGroup(final Long exceptionGroupId);

	/**
	 * Narrows the zone's schedulers to a date range and a template category given by its integer
	 * type code.
	 */
	List<DbItfSchedulers> loadByZonePeriodTmplcat(
												   final long zoneId,
												   final LocalDate start,
												   final LocalDate end,
												   final int categoryType

	);

	/**
	 * Takes a zone and a list of source ids together, giving the scheduler-level counterpart of
	 * the calendar source filters.
	 */
	List<DbItfSchedulers> loadByZoneAndSources(
												final Integer zoneId,
												final List<Integer> sourceIds

	);
}
