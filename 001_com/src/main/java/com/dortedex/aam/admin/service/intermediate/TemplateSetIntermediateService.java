/*
 * Creates, reads, updates and deletes template sets, keeping their ordered source rows,
 * single-file library sources and day schedulers in step with the JSON the caller sends. Writes go
 * through the DAOs held in the final fields, and reads turn a stored AamTmplSet back into JSON
 * through TemplateSetUtils; create and update both end by rereading the set. An update loads the
 * stored set as a baseline and diffs it against the request by id in a fixed order: single files
 * first, because they append source rows to the new entity, then the source rows, then the
 * schedulers. Any write can end with a reschedule of the owning template.
 */
package com.dortedex.aam.admin.service.intermediate;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.template.DaySchedulerJson;
import com.dortedex.aam.admin.api.json.template.TemplateSetJson;
import com.dortedex.aam.admin.db.model.base.AamTmplSetSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamTmplSet;
import com.dortedex.aam.admin.db.model.sub.AamTmplSetSource;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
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
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.orm.dao.composite.TemplateDaosComposite;
import com.dortedex.aam.admin.orm.dao.composite.TemplateSetDaosComposite;
import com.dortedex.aam.admin.service.TemplateScheduleService;
import com.dortedex.aam.admin.util.SchedulerServiceUtils;
import com.dortedex.aam.admin.util.TemplateSetUtils;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Intermediate service for handling template sets.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TemplateSetIntermediateService {

	/**
	 * Filled by the Lombok-generated constructor; many of these DAOs are only handed on to the DAO
	 * composites built further down.
	 */
	private final MediaNetSourceEntryDao mediaNetSourceEntryDao;
	private final AamPgAnnDao aamPgAnnDao;
	private final AamPgAnnBindDao aamPgAnnBindDao;
	private final AamDevSourceDao aamDevSourceDao;
	private final AamPropSourceDao aamPropSourceDao;
	private final AamPropDao aamPropDao;
	private final AamDevSinkDao aamDevSinkDao;
	private final AamDevDao aamDevDao;
	private final AamDisDevDao aamDisDevDao;
	private final AamZoneDao aamZoneDao;
	private final AamDevAccessoryDao aamDevAccessoryDao;
	private final AamTmplSetDao aamTmplSetDao;
	private final AamTmplSetSourceDao aamTmplSetSourceDao;
	private final DbItfSchedulersDao dbItfSchedulersDao;
	private final AamSchedEventDao aamSchedEventDao;
	private final AamSessionQueueDao aamSessionQueueDao;
	private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
	private final AamColourDao aamColourDao;
	private final AamColourMapDao aamColourMapDao;
	/**
	 * Creates or reuses the source for a single library file and removes it again; it is also
	 * passed into both DAO composites.
	 */
	private final SingleFileIntermediateService singleFileIntermediateService;
	private final AamTmplDao aamTmplDao;
	private final AamPlaylistItemDao aamPlaylistItemDao;
	private final AamLibraryItemDao aamLibraryItemDao;
	private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
	private final AamPropSetDao aamPropSetDao;
	/**
	 * Called only when a caller asks for a reschedule.
	 */
	private final TemplateScheduleService templateScheduleService;
	private final AamTextSourceDao aamTextSourceDao;

	/**
	 * Same as the full overload with rescheduling turned off.
	 */
	public TemplateSetJson createTemplateSet(TemplateSetJson templateSetJson) {
		return createTemplateSet(templateSetJson, false, false);
	}

	/**
	 * Changes the request itself: single files become entries in its source list before
	 * conversion, so they get rows and sequence numbers like any other source. A null or false
	 * reschedule skips the reschedule, and a null keepExceptions counts as false.
	 */
	public TemplateSetJson createTemplateSet(TemplateSetJson templateSetJson, Boolean reschedule, Boolean keepExceptions) {
		// The category is read once and reused for the single-file sources and for every scheduler
		// below.
		NetspkEAamSourceCategory category = aamTmplDao.getById(templateSetJson.getTemplateId()).getAamCategory().getTypeEnum();

		createSingleFileSources(templateSetJson, category);
		AamTmplSet aamTmplSet = convertToAamTmplSet(templateSetJson);
		// Schedulers are stored only after this call and take their external id from
		// aamTmplSet.getId().
		aamTmplSetDao.create(aamTmplSet);

		if (templateSetJson.getSchedulers() != null) {
			templateSetJson.getSchedulers().forEach(daySchedulerJson -> storeScheduler(daySchedulerJson, aamTmplSet.getId(), category));
		}

		if (reschedule != null && reschedule) {
			if (keepExceptions == null) {
				keepExceptions = false;
			}
			templateScheduleService.rescheduleTemplate(aamTmplSet.getTmplid(), keepExceptions, false);
		}

		// Returns the set as read back from storage rather than the request, so the caller sees
		// stored ids and order.
		return getTemplateSet(aamTmplSet.getId());
	}

	/**
	 * A file's source is appended only when no existing entry has the same id. Example: with
	 * sources [4], a file resolving to 4 adds nothing, while one resolving to 9 is appended and
	 * later gets sequence 1 from its index.
	 */
	private void createSingleFileSources(TemplateSetJson templateSetJson, NetspkEAamSourceCategory category) {
		if (templateSetJson.getSingleFiles() != null) {
			templateSetJson.getSingleFiles().forEach(libraryItemJson -> {
				int sourceId = singleFileIntermediateService.createSrcIfNotExists(libraryItemJson, category);
				SourceJson sourceJson = new SourceJson();
				sourceJson.setId(sourceId);
				if (templateSetJson.getSources() == null) {
					templateSetJson.setSources(new ArrayList<>());
				}
				if (templateSetJson.getSources().stream().map(SourceJson::getId).noneMatch(id -> id.equals(sourceId))) {
					templateSetJson.getSources().add(sourceJson);
				}
			});
		}
	}

	/**
	 * Turns a missing record into null instead of letting NoRecordException escape.
	 */
	public TemplateSetJson getTemplateSet(Long templateSetId) {
		try {
			AamTmplSet aamTmplSet = aamTmplSetDao.getOne(templateSetId);
			return convertToTemplateSetJson(aamTmplSet);
		} catch (NoRecordException e) {
			return null;
		}
	}

	/**
	 * Same as the full overload with rescheduling turned off.
	 */
	public TemplateSetJson updateTemplateSet(long templateSetId, TemplateSetJson templateSetJson) {
		return updateTemplateSet(templateSetId, templateSetJson, false, false);
	}

	/**
	 * The order of steps matters: the request is written first, the stored state is then read as
	 * the baseline, and the three diffs run against it before the optional reschedule.
	 */
	public TemplateSetJson updateTemplateSet(long templateSetId, TemplateSetJson templateSetJson, Boolean reschedule, Boolean keepExceptions) {
		NetspkEAamSourceCategory category = aamTmplDao.getById(templateSetJson.getTemplateId()).getAamCategory().getTypeEnum();

		// The converted request has no ids on its source rows; fillIdsForSources matches them to
		// stored rows later.
		AamTmplSet aamTmplSetNew = convertToAamTmplSet(templateSetJson);
		aamTmplSetDao.update(aamTmplSetNew);

		// Loaded by the templateSetId argument, while the update above used the id inside the
		// request; its JSON form is the baseline for the single-file and scheduler diffs.
		AamTmplSet aamTmplSetOld = aamTmplSetDao.getOne(templateSetId);
		TemplateSetJson oldTemplateSetJson = convertToTemplateSetJson(aamTmplSetOld);

		// Must run before processTemplateSetSources, which saves the source rows this step appends
		// to aamTmplSetNew.
		processSingleFiles(templateSetJson, oldTemplateSetJson, aamTmplSetNew);
		processTemplateSetSources(aamTmplSetOld, aamTmplSetNew);
		processSchedulers(oldTemplateSetJson, templateSetJson, category);

		if (reschedule != null && reschedule) {
			if (keepExceptions == null) {
				keepExceptions = false;
			}
			templateScheduleService.rescheduleTemplate(aamTmplSetNew.getTmplid(), keepExceptions, false);
		}

		return getTemplateSet(templateSetId);
	}

	public void deleteTemplateSet(long templateSetId) {
		deleteTemplateSet(templateSetId, false, false);
	}

	/**
	 * getOne's NoRecordException is not caught here, so deleting a missing set throws, unlike
	 * getTemplateSet.
	 */
	public void deleteTemplateSet(long templateSetId, Boolean reschedule, Boolean keepExceptions) {
		AamTmplSet aamTmplSetOld = aamTmplSetDao.getOne(templateSetId);

		if (aamTmplSetOld.getAamTmplSetSources() != null) {
			// Each source row is passed to removeSingleFileSourceTmpl before any row is deleted.
			aamTmplSetOld.getAamTmplSetSources().forEach(source -> singleFileIntermediateService.removeSingleFileSourceTmpl(source.getAamDevSource(), templateSetId));
			aamTmplSetOld.getAamTmplSetSources().forEach(aamTmplSetSource -> aamTmplSetSourceDao.delete(aamTmplSetSource.getId()));

		}
		if (aamTmplSetOld.getDbItfSchedulers() != null) {
			aamTmplSetOld.getDbItfSchedulers().forEach(dbItfSchedulers -> dbItfSchedulersDao.delete(dbItfSchedulers.getId()));
		}
		// The set row goes last, after its source rows and schedulers.
		aamTmplSetDao.delete(templateSetId);

		if (reschedule != null && reschedule) {
			if (keepExceptions == null) {
				keepExceptions = false;
			}
			// The template id comes from the entity loaded before the delete.
			templateScheduleService.rescheduleTemplate(aamTmplSetOld.getTmplid(), keepExceptions, false);
		}
	}

	/**
	 * Files are matched by library item id. A file without an id never matches, so it is always
	 * added when new and always removed when stored.
	 */
	private void processSingleFiles(TemplateSetJson templateSetJson, TemplateSetJson oldTemplateSetJson, AamTmplSet aamTmplSetNew) {
		fillEmptySingleFiles(templateSetJson);
		fillEmptySingleFiles(oldTemplateSetJson);

		List<LibraryItemJson> singleFilesToAdd = findInFirstNotInSecond(templateSetJson.getSingleFiles(), oldTemplateSetJson.getSingleFiles());
		// Files present in both lists are added again (the stored copies), so their source rows
		// are rebuilt in aamTmplSetNew and later matched back to their old row ids. Example:
		// stored {1,2}, requested {2,3} gives add [3,2] and remove [1].
		singleFilesToAdd.addAll(findInFirstAndInSecond(oldTemplateSetJson.getSingleFiles(), templateSetJson.getSingleFiles()));
		List<LibraryItemJson> singleFilesToRemove = findInFirstNotInSecond(oldTemplateSetJson.getSingleFiles(), templateSetJson.getSingleFiles());

		singleFilesToAdd.forEach(libraryItemJson -> {
			int sourceId = singleFileIntermediateService.createSrcIfNotExists(
					libraryItemJson,
					aamTmplDao.getById(templateSetJson.getTemplateId()).getAamCategory().getTypeEnum());
			SourceJson sourceJson = new SourceJson();
			sourceJson.setId(sourceId);
			if (templateSetJson.getSources() == null) {
				templateSetJson.setSources(new ArrayList<>());
			}
			// Unlike createSingleFileSources, this append has no duplicate check.
			templateSetJson.getSources().add(sourceJson);

			AamTmplSetSource aamTmplSetSource = new AamTmplSetSource();
			aamTmplSetSource.setTmplsetid(aamTmplSetNew.getId());
			aamTmplSetSource.setSourceid((long) sourceId);
			// Every single-file row gets sequence 0, whatever its place in the list.
			aamTmplSetSource.setSequence(0);

			aamTmplSetNew.getAamTmplSetSources().add(aamTmplSetSource);
		});

		singleFilesToRemove.forEach(libraryItemJson -> singleFileIntermediateService.removeSingleFile(libraryItemJson, templateSetJson, aamTmplSetNew));
	}

	/**
	 * Keeps the first list's own objects whose id also appears in the second list, in first-list
	 * order.
	 */
	private List<LibraryItemJson> findInFirstAndInSecond(List<LibraryItemJson> firstList, List<LibraryItemJson> secondList) {
		List<LibraryItemJson> present = new ArrayList<>();
		for (LibraryItemJson item : firstList) {
			if (containsSourceSchedOrFile(secondList, item)) {
				present.add(item);
			}
		}
		return present;
	}

	private void fillEmptySingleFiles(TemplateSetJson templateSetJson) {
		if (templateSetJson.getSingleFiles() == null) {
			templateSetJson.setSingleFiles(new ArrayList<>());
		}
	}

	/**
	 * Example: stored rows id 10 → source 5 and id 11 → source 7; requested sources [7, 9]. Source
	 * 7 takes id 11 and source 9 stays null, so 9 is added, row 10 is removed, and row 11 is saved
	 * again with sequence 0.
	 */
	private void processTemplateSetSources(AamTmplSet aamTmplSetOld, AamTmplSet aamTmplSetNew) {
		fillEmptySources(aamTmplSetOld);
		fillEmptySources(aamTmplSetNew);
		// Must come before the diffs: rows from convertToAamTmplSet carry no id, and a null id
		// never matches anything.
		fillIdsForSources(aamTmplSetNew, aamTmplSetOld);

		List<AamTmplSetSource> sourcesToAdd = findInFirstNotInSecond(aamTmplSetNew.getAamTmplSetSources(), aamTmplSetOld.getAamTmplSetSources());
		List<AamTmplSetSource> sourcesToRemove = findInFirstNotInSecond(aamTmplSetOld.getAamTmplSetSources(), aamTmplSetNew.getAamTmplSetSources());
		// A requested row that got its id from fillIdsForSources points at a stored row with the
		// same source id, so containsDifferentSource selects it and the save rewrites its
		// sequence.
		List<AamTmplSetSource> sourcesToUpdate = findIntersectionForUpdate(aamTmplSetNew.getAamTmplSetSources(), aamTmplSetOld.getAamTmplSetSources());

		sourcesToAdd.forEach(aamTmplSetSourceDao::save);
		// removeSingleFileSourceTmpl is called for each removed row before that row is deleted.
		sourcesToRemove.forEach(source -> singleFileIntermediateService.removeSingleFileSourceTmpl(source.getAamDevSource(), aamTmplSetNew.getId()));
		sourcesToRemove.forEach(source -> aamTmplSetSourceDao.delete(source.getId()));
		sourcesToUpdate.forEach(aamTmplSetSourceDao::save);
	}

	/**
	 * Schedulers are matched by id: ids only in the stored list are deleted, requested ones with
	 * no id or an unknown id are stored, and shared ids are updated only when needsUpdate reports
	 * a change. Removal runs first, then updates, then additions.
	 */
	private void processSchedulers(TemplateSetJson oldTemplateSetJson, TemplateSetJson newTemplateSetJson, NetspkEAamSourceCategory category) {
		fillEmptySchedulers(oldTemplateSetJson);
		fillEmptySchedulers(newTemplateSetJson);

		List<DaySchedulerJson> schedulersToAdd = findInFirstNotInSecond(newTemplateSetJson.getSchedulers(), oldTemplateSetJson.getSchedulers());
		List<DaySchedulerJson> schedulersToRemove = findInFirstNotInSecond(oldTemplateSetJson.getSchedulers(), newTemplateSetJson.getSchedulers());
		List<DaySchedulerJson> schedulersToUpdate = findSchedIntersectionForUpdate(newTemplateSetJson.getSchedulers(), oldTemplateSetJson.getSchedulers());

		schedulersToRemove.forEach(scheduler -> dbItfSchedulersDao.delete(scheduler.getId()));
		schedulersToUpdate.forEach(scheduler -> SchedulerServiceUtils.updateScheduler(scheduler, scheduler.getId(), dbItfSchedulersDao, aamSchedEventDao, aamSessionQueueDao, dbItfSchedulerTimesDao, aamColourDao, aamColourMapDao, aamTextSourceDao));
		// New schedulers attach to the id of the stored set, taken from the baseline JSON.
		schedulersToAdd.forEach(scheduler -> storeScheduler(scheduler, oldTemplateSetJson.getId(), category));
	}

	/**
	 * Returns true when the row with the same id still has the same source id. It returns false
	 * when the item has no id or no row shares it.
	 */
	private boolean containsDifferentSource(List<AamTmplSetSource> secondList, AamTmplSetSource item) {
		for (AamTmplSetSource secondItem : secondList) {
			if (item.getId() != null &&item.getId().equals(secondItem.getId())) {
				return item.getSourceid().equals(secondItem.getSourceid());
			}
		}
		return false;
	}

	/**
	 * Keeps first-list order; any item without an id always ends up in the result, because it
	 * matches nothing.
	 */
	private <T> List<T> findInFirstNotInSecond(List<T> firstList, List<T> secondList) {
		List<T> missing = new ArrayList<>();
		for (T item : firstList) {
			if (!containsSourceSchedOrFile(secondList, item)) {
				missing.add(item);
			}
		}
		return missing;
	}

	private <T> boolean containsSourceSchedOrFile(List<T> list, T object) {
		for (T item : list) {
			if (sourceSchedOrFileEquals(item, object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Identity is the id alone for source rows, day schedulers and library items; other field
	 * changes are ignored here, and mixed or other types never match.
	 */
	private <T> boolean sourceSchedOrFileEquals(T object1, T object2) {
		if (object1 instanceof AamTmplSetSource && object2 instanceof AamTmplSetSource) {
			var source1 = (AamTmplSetSource) object1;
			var source2 = (AamTmplSetSource) object2;

			if (source1.getId() != null && source2.getId() != null) {
				return source1.getId().equals(source2.getId());
			} else {
				return false; // without ids there is no identity to compare
			}
		} else if (object1 instanceof DaySchedulerJson && object2 instanceof DaySchedulerJson) {
			var sched1 = (DaySchedulerJson) object1;
			var sched2 = (DaySchedulerJson) object2;

			if (sched1.getId() != null && sched2.getId() != null) {
				return sched1.getId().equals(sched2.getId());
			} else {
				return false; // without ids there is no identity to compare
			}
		} else if (object1 instanceof LibraryItemJson && object2 instanceof LibraryItemJson) {
			var file1 = (LibraryItemJson) object1;
			var file2 = (LibraryItemJson) object2;

			if (file1.getId() != null && file2.getId() != null) {
				return file1.getId().equals(file2.getId());
			} else {
				return false; // without ids there is no identity to compare
			}
		}
		return false;
	}

	/**
	 * Picks requested schedulers whose stored counterpart with the same id needsUpdate reports as
	 * changed.
	 */
	private List<DaySchedulerJson> findSchedIntersectionForUpdate(List<DaySchedulerJson> daySchedulerJsons1, List<DaySchedulerJson> daySchedulerJsons2) {
		List<DaySchedulerJson> intersection = new ArrayList<>();
		for (DaySchedulerJson item : daySchedulerJsons1) {
			if (containsSchedWithDifference(daySchedulerJsons2, item)) {
				intersection.add(item);
			}
		}
		return intersection;
	}

	/**
	 * The list argument holds the stored schedulers; needsUpdate receives the stored one first and
	 * the requested one second.
	 */
	private boolean containsSchedWithDifference(List<DaySchedulerJson> daySchedulerJsons1, DaySchedulerJson item) {
		if (item.getId() == null) {
			return false; // without an id there is no identity to compare
		}
		for (DaySchedulerJson secondItem : daySchedulerJsons1) {
			if (item.getId().equals(secondItem.getId())) {
				return SchedulerServiceUtils.needsUpdate(secondItem, item);
			}
		}
		return false;
	}

	private void fillEmptySchedulers(TemplateSetJson templateSetJson) {
		if (templateSetJson.getSchedulers() == null) {
			templateSetJson.setSchedulers(new ArrayList<>());
		}
	}

	/**
	 * Takes the first stored row with the same source id. If a source appears twice in the
	 * request, both entries get that same row id.
	 */
	private void fillIdsForSources(AamTmplSet aamTmplSetNew, AamTmplSet aamTmplSetOld) {
		aamTmplSetNew.getAamTmplSetSources().forEach(tmplSetSource -> {
			if (tmplSetSource.getId() == null) {
				tmplSetSource.setId(aamTmplSetOld.getAamTmplSetSources().stream()
						.filter(item -> item.getSourceid().equals(tmplSetSource.getSourceid()))
						.findFirst()
						.map(AamTmplSetSourceBase::getId)
						.orElse(null));
			}
		});
	}

	private void fillEmptySources(AamTmplSet aamTmplSetOld) {
		if (aamTmplSetOld.getAamTmplSetSources() == null) {
			aamTmplSetOld.setAamTmplSetSources(new ArrayList<>());
		}
	}

	/**
	 * Returns rows from the first list whose id matches a row in the second list that has the same
	 * source id.
	 */
	private List<AamTmplSetSource> findIntersectionForUpdate(List<AamTmplSetSource> firstList, List<AamTmplSetSource> secondList) {
		List<AamTmplSetSource> intersection = new ArrayList<>();
		for (AamTmplSetSource item : firstList) {
			if (containsDifferentSource(secondList, item)) {
				intersection.add(item);
			}
		}
		return intersection;
	}

	/**
	 * Builds the same DAO bundle as prepareDaosComposite and leaves the mapping to
	 * TemplateSetUtils.
	 */
	public TemplateSetJson convertToTemplateSetJson(AamTmplSet aamTmplSet) {
		TemplateSetDaosComposite templateSetDaosComposite = new TemplateSetDaosComposite(
				mediaNetSourceEntryDao,
				aamPgAnnDao,
				aamPgAnnBindDao,
				aamDevSourceDao,
				aamPropSourceDao,
				aamPropDao,
				aamDevSinkDao,
				aamDevDao,
				aamDisDevDao,
				aamZoneDao,
				aamDevAccessoryDao,
				aamTmplSetDao,
				aamTmplSetSourceDao,
				dbItfSchedulersDao,
				aamSchedEventDao,
				aamSessionQueueDao,
				dbItfSchedulerTimesDao,
				aamColourDao,
				aamColourMapDao,
				aamTmplDao,
				aamPlaylistItemDao,
				aamLibraryItemDao,
				dbItfSchedulerCalendarDao,
				aamPropSetDao,
				singleFileIntermediateService
		);
		return TemplateSetUtils.convertToTemplateSetJson(aamTmplSet, templateSetDaosComposite);
	}

	/**
	 * Source rows get their sequence from their index in the request, the request's set id as
	 * tmplsetid, and no row id. A source whose id is null throws NullPointerException at
	 * longValue.
	 */
	public AamTmplSet convertToAamTmplSet(TemplateSetJson templateSetJson) {
		AamTmplSet aamTmplSet = new AamTmplSet();
		aamTmplSet.setId(templateSetJson.getId());
		aamTmplSet.setTmplid(templateSetJson.getTemplateId());
		aamTmplSet.setAamTmplSetSources(new ArrayList<>());

		if (templateSetJson.getSources() != null) {
			for (int i = 0; i < templateSetJson.getSources().size(); i++) {
				SourceJson source = templateSetJson.getSources().get(i);
				AamTmplSetSource aamTmplSetSource = new AamTmplSetSource();
				aamTmplSetSource.setSourceid(source.getId().longValue());
				aamTmplSetSource.setTmplsetid(aamTmplSet.getId());
				aamTmplSetSource.setSequence(i);
				aamTmplSet.getAamTmplSetSources().add(aamTmplSetSource);
			}
		}

		return aamTmplSet;
	}

	/**
	 * The new scheduler defaults to the AAM_TMPL_SET type, disabled, with the set id narrowed to
	 * int as its external id. For a MUSIC category, overlap with other schedules is checked before
	 * persistScheduler writes anything.
	 */
	public void storeScheduler(DaySchedulerJson daySchedulerJson, Long templateSetId, NetspkEAamSourceCategory category) {
		DbItfSchedulers sched = new DbItfSchedulers();
		sched.setType(DbitfESchedulerType.AAM_TMPL_SET.getCode());
		sched.setEnable(false);
		sched.setExtid(templateSetId.intValue());

		if (daySchedulerJson.getId() != null) {
			// With an id present, the defaults above are dropped and the stored record is loaded
			// and updated instead.
			sched = dbItfSchedulersDao.load(daySchedulerJson.getId().intValue());
		}

		TemplateDaosComposite templateDaosComposite = new TemplateDaosComposite(
				dbItfSchedulersDao,
				aamColourDao,
				aamColourMapDao,
				aamTmplDao,
				prepareDaosComposite()
		);

		if (category.equals(NetspkEAamSourceCategory.MUSIC)) {
			SchedulerServiceUtils.validateTemplateOverlap(daySchedulerJson, templateSetId, aamTmplDao, templateDaosComposite);
		}

		SchedulerServiceUtils.persistScheduler(daySchedulerJson, sched, dbItfSchedulersDao, aamSchedEventDao, aamSessionQueueDao, dbItfSchedulerTimesDao, aamColourDao, aamColourMapDao, aamTextSourceDao);
	}

	/**
	 * Packs the injected DAOs and the single-file service into the composite that storeScheduler
	 * nests inside TemplateDaosComposite.
	 */
	public TemplateSetDaosComposite prepareDaosComposite() {
		return new TemplateSetDaosComposite(
				mediaNetSourceEntryDao,
				aamPgAnnDao,
				aamPgAnnBindDao,
				aamDevSourceDao,
				aamPropSourceDao,
				aamPropDao,
				aamDevSinkDao,
				aamDevDao,
				aamDisDevDao,
				aamZoneDao,
				aamDevAccessoryDao,
				aamTmplSetDao,
				aamTmplSetSourceDao,
				dbItfSchedulersDao,
				aamSchedEventDao,
				aamSessionQueueDao,
				dbItfSchedulerTimesDao,
				aamColourDao,
				aamColourMapDao,
				aamTmplDao,
				aamPlaylistItemDao,
				aamLibraryItemDao,
				dbItfSchedulerCalendarDao,
				aamPropSetDao,
				singleFileIntermediateService);

	}
}
