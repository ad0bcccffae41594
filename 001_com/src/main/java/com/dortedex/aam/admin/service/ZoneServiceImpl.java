/*
 * Spring service that manages audio zones and the source assignments of content zones, on top of
 * many DAOs. Physical zones hang under a root zone, and their depth is capped by MAX_ZONES_LEVELS.
 * Content zones link to physical zones through zone bind rows and to sinks through zone sink rows.
 * Create and update calls take the ZONE lock from Locker, validate the request and write through
 * zoneDao, then reconcile bind and sink rows by diffing stored ids against requested ones. Patch
 * and merge calls turn the stored zone or zone source into JSON, apply the patch and send the
 * result through the matching full update, so the same checks run.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.VolumeControlShortJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.db.model.base.AamPropBase;
import com.dortedex.aam.admin.db.model.base.AamPropSetBase;
import com.dortedex.aam.admin.db.model.base.AamZoneBindBase;
import com.dortedex.aam.admin.db.model.base.AamZoneSinkBase;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.AppErrorUtil;
import com.dortedex.aam.admin.error.AppReasonType;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.mapper.ZoneSourceGlobMapper;
import com.dortedex.aam.admin.mapper.ZoneSourceMapper;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionsService;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnBindDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSchedEventDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTmplBindDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerTimesDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.orm.dao.composite.TemplateDaosComposite;
import com.dortedex.aam.admin.orm.dao.composite.TemplateSetDaosComposite;
import com.dortedex.aam.admin.service.intermediate.SchedulerIntermediateService;
import com.dortedex.aam.admin.service.intermediate.SingleFileIntermediateService;
import com.dortedex.aam.admin.util.LockType;
import com.dortedex.aam.admin.util.Locker;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.TemplateUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.validation.Validator;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.json.JsonException;
import javax.json.JsonMergePatch;
import javax.json.JsonPatch;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

import static com.dortedex.aam.admin.error.SourceExceptionCodes.AXIS_AAM_SOURCE_NOT_FOUND;
import static com.dortedex.aam.admin.error.ZoneExceptionCodes.AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND;
import static com.dortedex.aam.admin.error.ZoneExceptionCodes.AXIS_AAM_ZONE_NOT_EXISTS;
import static com.dortedex.aam.admin.error.ZoneExceptionCodes.AXIS_AAM_ZONE_SOURCE_NOT_FOUND_IN_ZONE;
import static com.dortedex.aam.admin.error.ZoneExceptionCodes.AXIS_AAM_ZONE_WITH_TYPE_NOT_EXISTS;
import static com.dortedex.aam.admin.util.SchedulerServiceUtils.transformToJson;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.common.spring.web.error.GeneralExceptionCodes.REQUEST_DATA_INVALID;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool.DEFAULT;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType.PHYSICAL;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.UNPROCESSABLE_ENTITY;

@Service("zoneService")
@RequiredArgsConstructor
@Transactional(readOnly = true)
@Slf4j
public class ZoneServiceImpl implements ZoneService {

    /**
     * Upper bound on zone levels. createZone compares parent depth plus one against it, while
     * updateZone also adds the depth of the moved zone's subtree.
     */
    private static final int MAX_ZONES_LEVELS = 10;
    /**
     * Request parameter key whose value extractFilter splits on colons to get the name prefix
     * passed to the zone queries.
     */
    private static final String FILTER_PREFIX = "filter[zone.name]";

    /**
     * These final fields are filled through the Lombok-generated constructor. Several DAO types
     * are injected under two names, and both names are used below, one in the direct calls and one
     * in the template composite.
     */
    private final AamDevSourceDao devSourceDao;
    private final AamPropDao propDao;
    private final AamPropSourceDao propSourceDao;
    private final AamSiteDao siteDao;
    private final AamZoneDao zoneDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamPropDao aamPropDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;

    private final SourceService sourceService;

    /**
     * mapper converts prop sources to ZoneSourceJson and back, while globMapper builds the entries
     * of the cross-zone listing.
     */
    private final ZoneSourceMapper mapper;
    private final ZoneSourceGlobMapper globMapper;

    /**
     * Used only to convert zones and zone sources to and from javax.json structures around patch
     * application.
     */
    private final ObjectMapper objMapper;

    /**
     * Supplies the ZONE lock that createZone and updateZone hold for their whole body, so the
     * depth and parent checks and the write happen under the same lock.
     */
    private final Locker locker;

    /**
     * Turns a priority group and a source category into the numeric priority stored on a prop
     * source, for creation and for a group change on update.
     */
    private final SourcePriorityGroupService sourcePriorityGroupService;
    private final AamSchedEventDao aamSchedEventDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;

    private final AamColourMapDao aamColourMapDao;
    private final AamColourDao aamColourDao;
    private final DbItfSchedulerTimesDao dbItfSchedulerTimesDao;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final SchedulerIntermediateService schedulerIntermediateService;
    private final AamPropSetDao aamPropSetDao;
    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;
    /**
     * Used only by deleteZone, for WEB_AUDIO_SESSION zones.
     */
    private final AudioSessionsService audioSessionsService;
    private final AamTmplDao aamTmplDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final SingleFileIntermediateService singleFileIntermediateService;
    private final AamSessionQueueDao aamSessionQueueDao;
    private final AamTmplSetSourceDao aamTmplSetSourceDao;
    private final AamTmplSetDao aamTmplSetDao;
    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamZoneDao aamZoneDao;
    private final AamDisDevDao aamDisDevDao;
    private final AamDevDao aamDevDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPgAnnBindDao aamPgAnnBindDao;
    private final AamPgAnnDao aamPgAnnDao;
    private final MediaNetSourceEntryDao mediaNetSourceEntryDao;
    private final AamTemporaryDao aamTemporaryDao;
    private final AamTmplBindDao aamTmplBindDao;

    @Override
    public Page<ZoneJson> listZones(List<NetspkEAamZoneType> types, boolean withControlled, Pageable pageable, String query) {
        // The total comes from a separate count query with the same types and prefix, so PageImpl
        // reports the full match count while zones holds only the requested page.
        int count = zoneDao.countZonesWithNamePrefix(types, query);
        List<ZoneJson> zones = zoneDao.findZonesWithNamePrefix(types, withControlled, pageable, query);
        // Templates are loaded zone by zone, and each call builds its own DAO composite.
        zones.forEach(this::fillZoneWithTemplates);
        return new PageImpl<>(zones, pageable, count);
    }

    @Override
    public Page<ZoneJson> listZones(List<NetspkEAamZoneType> types, HashMap<String, String> paramMap, Pageable pageable) {
        // An empty map means no filter. Otherwise extractFilter may still return null when the
        // filter key is absent, and a null query is passed on to both queries as is.
        String query = !paramMap.isEmpty() ? extractFilter(paramMap) : null;
        int count = zoneDao.countZonesWithNamePrefix(types, query);
        List<ZoneJson> zones = zoneDao.findZonesWithNamePrefix(types, pageable, query);
        zones.forEach(this::fillZoneWithTemplates);
        return new PageImpl<>(zones, pageable, count);
    }


    @Override
    @Transactional
    @Retryable(retryFor = { SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public int createZone(ZoneCreateData zone) {
        // Try-with-resources releases the ZONE lock on every exit, including the validation
        // exceptions thrown below. A retry after SaveException runs the method again and takes the
        // lock anew.
        try (Locker.LockingObject lock = locker.acquireLock(LockType.ZONE)) {
            // New zones belong to the private leader site returned by siteDao.
            Integer siteId = siteDao.getPrivateLeaderSite().getId();

            // Only PHYSICAL and CONTENT have branches. Other types skip both and keep parentZoneId
            // and hasMulticast as sent.
            switch (zone.getType()) {
                case PHYSICAL -> {
                    // A physical zone without a parent is placed directly under the root zone.
                    if (zone.getParentZoneId() == null) {
                        AamZone rootZone = zoneDao.getRootZone();
                        zone.setParentZoneId(rootZone.getId());
                    }

                    // Example: if getMaxParentDepth returns 9, the new zone makes 10 levels and is
                    // allowed. A result of 10 gives 11 and is rejected with
                    // MAX_ZONES_LEVELS_REACHED.
                    int parentsDepth = zoneDao.getMaxParentDepth(zone.getParentZoneId());
                    if (parentsDepth + 1 > MAX_ZONES_LEVELS)
                        throw AppErrorUtil.reportException("parentZoneId",
                                ZoneExceptionCodes.AXIS_AAM_MAX_ZONES_LEVELS, AppReasonType.MAX_ZONES_LEVELS_REACHED);

                    // A physical zone gets the DEFAULT multicast value when the request leaves it
                    // out.
                    if (zone.getHasMulticast() == null)
                        zone.setHasMulticast(DEFAULT);
                }
                case CONTENT -> {
                    // Each check passes when its condition is true, so sending parentZoneId or
                    // hasMulticast for a content zone fails with 422. The exception comes from
                    // throwExceptionIfFailed after both checks have run.
                    new Validator(REQUEST_DATA_INVALID.getMessage())
                            .check(REQUEST_DATA_INVALID.getKey(), String.valueOf(zone.getParentZoneId()),
                                    zone.getParentZoneId() == null, "parentZoneId",
                                    "ParentZoneId must not be used for a content zone")
                            .check(REQUEST_DATA_INVALID.getKey(), String.valueOf(zone.getHasMulticast()),
                                    zone.getHasMulticast() == null, "hasMulticast",
                                    "hasMulticast must not be used for a content zone")
                            .throwExceptionIfFailed(UNPROCESSABLE_ENTITY);
                    // After validation the multicast value is forced to DEFAULT, so the prop
                    // created below has one for content zones.
                    zone.setHasMulticast(DEFAULT);
                }
            }
            // The zone is reloaded as an entity because createAndSaveProp works on AamZone, not on
            // the request data.
            int zoneId = zoneDao.create(siteId, zone);
            AamZone zoneCreated = zoneDao.getAamZone(zoneId);
            // The prop that createAndSaveProp saves keeps the zone's multicast setting.
            zoneCreated.setAamProp(new AamProp());
            zoneCreated.getAamProp().setMcastEnum(zone.getHasMulticast());

            // Saves the prop and its categories through PropCategoryUtil. Later zone source
            // operations need a ZONE prop for this zone and fail with 404 in checkPropAndGetId
            // without one.
            PropCategoryUtil.createAndSaveProp(zoneCreated, aamPropDao, aamPropCategoryDao, aamCategoryDao);
            return zoneId;
        }
    }

    @Override
    public void getZoneSimple(int zoneId) {
        // Existence check only. The root zone counts as missing, so callers get the same 404 for
        // the root id as for an unknown id.
        Optional<ZoneJson> zoneOpt = zoneDao.findIfExists(zoneId)
                .filter(ZoneServiceImpl::isNotRootZone);

        if(zoneOpt.isEmpty()) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_ZONE_NOT_EXISTS, NOT_FOUND.value(), zoneId));
        }
    }

    @Override
    public ZoneJson getZone(int zoneId) {
        // The findById result is filtered the same way, so the root zone can be read only through
        // getRootZone.
        ZoneJson result = zoneDao.findById(zoneId)
                .filter(ZoneServiceImpl::isNotRootZone)
                .orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_ZONE_NOT_EXISTS, NOT_FOUND.value(), zoneId)));
        fillZoneWithTemplates(result);
        return result;
    }

    /**
     * A physical zone with no parent is treated as the root. Every non-physical zone passes
     * whatever its parent value.
     */
    private static boolean isNotRootZone(ZoneJson zoneJson) {
        return !zoneJson.getType().equals(NetspkEAamZoneType.PHYSICAL) || zoneJson.getParentZoneId() != null;
    }

    @Override
    public Page<DeviceJson> listZoneDevices(Pageable pageable, int zoneId) {
        return zoneDao.findDevices(pageable, zoneId);
    }

    @Override
    public Page<DeviceJson> listZoneDevices(Pageable pageable, int zoneId, boolean withControlled) {
        return zoneDao.findDevices(pageable, zoneId, withControlled);
    }

    @Override
    public Page<DeviceJson> listZoneDevicesRec(Pageable pageable, int zoneId) {
        return zoneDao.findDevicesRec(pageable, zoneId);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(retryFor = { SaveException.class },
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateZone(int zoneId, NetspkEAamZoneType type, ZoneJson zoneJson) {
        // Holds the same ZONE lock as createZone while it checks ancestry and depth, writes the
        // row and reconciles binds.
        try (Locker.LockingObject lock = locker.acquireLock(LockType.ZONE)) {
            // The type from the caller is checked first and then stamped onto zoneJson, so a zone
            // cannot change type through this method, and a wrong type gives 404.
            if (!zoneDao.checkZoneOfTypeExists(zoneId, type)) {
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_ZONE_WITH_TYPE_NOT_EXISTS, NOT_FOUND.value(), type.name(), zoneId));
            }

            zoneJson.setType(type);

            // Names longer than 255 characters are rejected with 422 before any parent or bind
            // checks.
            new Validator("Zone update")
                    .check(zoneJson.getName().length() <= 255, "name", "Name too long")
                    .throwExceptionIfFailed(UNPROCESSABLE_ENTITY);

            if (type == PHYSICAL) {
                // As in createZone, a missing parent means the root zone.
                if (zoneJson.getParentZoneId() == null) {
                    AamZone rootZone = zoneDao.getRootZone();
                    zoneJson.setParentZoneId(rootZone.getId());
                }

                Integer parentZoneId = zoneJson.getParentZoneId();
                // Rejects a parent that is not an existing physical zone, that is the zone itself,
                // or that is one of its successors. The last two checks keep the parent chain free
                // of loops.
                new Validator("Physical zone update")
                        .check(zoneDao.checkZoneOfTypeExists(parentZoneId, NetspkEAamZoneType.PHYSICAL), "parentZoneId",
                                "Physical zone with ID={} does not exist", parentZoneId)
                        .check(!Objects.equals(zoneId, parentZoneId), "parentZoneId",
                                "Parent of zone ID={} cannot be the zone itself", zoneId)
                        .check(zoneDao.checkZoneParentNotInSuccessors(zoneId, parentZoneId), "parentZoneId",
                                "Parent with ID={} cannot appear in successors of zone ID={}", parentZoneId, zoneId)
                        .throwExceptionIfFailed(UNPROCESSABLE_ENTITY);

                // The moved zone brings its subtree along, so both depths count. Example: parent
                // depth 6 and child depth 3 give 6 + 3 + 1 = 10, which is allowed. Child depth 4
                // gives 11 and is rejected.
                int childrenDepth = zoneDao.getMaxChildDepth(zoneId);
                int parentsDepth = zoneDao.getMaxParentDepth(zoneJson.getParentZoneId());

                if (childrenDepth + parentsDepth + 1 > MAX_ZONES_LEVELS)
                    throw AppErrorUtil.reportException("parentZoneId",
                            ZoneExceptionCodes.AXIS_AAM_MAX_ZONES_LEVELS, AppReasonType.MAX_ZONES_LEVELS_REACHED);
            }

            if (type == NetspkEAamZoneType.CONTENT) {
                // Each listed physical zone id costs one DAO query. All missing ids are collected
                // and reported in a single 422 message.
                List<Integer> nonExistingPhysZoneIds = zoneJson.getPhysicalZoneIds().stream()
                        .filter(id -> !zoneDao.checkZoneOfTypeExists(id, PHYSICAL))
                        .toList();

                new Validator("Content zone update")
                        .check(nonExistingPhysZoneIds.isEmpty(), "physicalZoneIds",
                                "Physical zones {} do not exist", nonExistingPhysZoneIds)
                        .throwExceptionIfFailed(UNPROCESSABLE_ENTITY);
            }

            // The zone row is written first. The reconciliation below branches on the type stamped
            // onto zoneJson above.
            zoneDao.update(zoneId, zoneJson);

            if (zoneJson.getType() == PHYSICAL) {
                updatePhysicalZonesVolumeBinds(zoneId, zoneJson);
            }

            if (zoneJson.getType() == NetspkEAamZoneType.CONTENT) {
                updateZoneBinds(zoneId, zoneJson);
                updateZoneSinks(zoneId, zoneJson);
            }
        }
    }

    /**
     * A null volumeControls leaves the existing volume binds unchanged, while an empty list
     * removes them all.
     */
    private void updatePhysicalZonesVolumeBinds(int zoneId, ZoneJson zoneJson) {
        if (zoneJson.getVolumeControls() != null) {
            // Volume binds store the volume control id in zoneid and this physical zone in
            // childid, as the createBind(volumeControlId, zoneId) call below shows, so old binds
            // are compared by zoneid.
            List<AamZoneBind> oldBinds = aamZoneBindDao.listVolumeBinds(zoneId);

            List<Integer> volumeControlIds = zoneJson.getVolumeControls().stream()
                    .map(VolumeControlShortJson::getId)
                    .toList();

            List<Integer> bindIdsToDelete = new ArrayList<>(oldBinds.stream().map(AamZoneBindBase::getZoneid).toList());
            List<Integer> bindIdsToAdd = new ArrayList<>(volumeControlIds);

            // List.remove receives an Integer here, so it removes by value and not by index.
            // Example: stored ids [2, 5] and requested [5, 8] leave bindIdsToDelete [2] and
            // bindIdsToAdd [8], and bind 5 is untouched.
            for (Integer volumeControlId : volumeControlIds) {
                if (bindIdsToDelete.contains(volumeControlId)) {
                    bindIdsToDelete.remove(volumeControlId);
                    bindIdsToAdd.remove(volumeControlId);
                }
            }

            List<AamZoneBind> bindsToDelete = oldBinds.stream()
                    .filter(aamZoneBind -> bindIdsToDelete.contains(aamZoneBind.getZoneid()))
                    .toList();

            List<AamZoneBind> bindsToAdd = bindIdsToAdd.stream()
                    .map(volumeControlId -> createBind(volumeControlId, zoneId))
                    .toList();

            // Deletes go by bind row id and run before the new binds are saved.
            bindsToDelete.forEach(bind -> aamZoneBindDao.delete(bind.getId()));
            bindsToAdd.forEach(aamZoneBindDao::save);
        }
    }

    /**
     * Content zone binds store the content zone in zoneid and a physical zone in childid. Old rows
     * are listed by zone id and compared by childid.
     */
    private void updateZoneBinds(int zoneId, ZoneJson zoneJson) {
        List<AamZoneBind> oldBinds = aamZoneBindDao.listByZoneId(zoneId);

        List<Integer> bindIdsToDelete = new ArrayList<>(oldBinds.stream().map(AamZoneBindBase::getChildid).toList());
        // physicalZoneIds must be non-null here; updateZone already streams it while validating
        // content zones.
        List<Integer> bindIdsToAdd = new ArrayList<>(zoneJson.getPhysicalZoneIds());

        // Same diff as for the volume binds. Example: stored childids [3, 5] and requested [5, 7]
        // delete the bind to 3, add one to 7 and keep 5.
        for (Integer physZoneId : zoneJson.getPhysicalZoneIds()) {
            if (bindIdsToDelete.contains(physZoneId)) {
                bindIdsToDelete.remove(physZoneId);
                bindIdsToAdd.remove(physZoneId);
            }
        }

        List<AamZoneBind> bindsToDelete = oldBinds.stream()
                .filter(aamZoneBind -> bindIdsToDelete.contains(aamZoneBind.getChildid()))
                .toList();

        List<AamZoneBind> bindsToAdd = bindIdsToAdd.stream()
                .map(physicalZoneId -> createBind(zoneId, physicalZoneId))
                .toList();

        bindsToDelete.forEach(bind -> aamZoneBindDao.delete(bind.getId()));
        bindsToAdd.forEach(aamZoneBindDao::save);
    }

    /**
     * The first argument becomes zoneid and the second childid. The volume bind code passes the
     * volume control id first and the physical zone second.
     */
    private AamZoneBind createBind(int zoneId, int physicalZoneId) {
        AamZoneBind result = new AamZoneBind();
        result.setChildid(physicalZoneId);
        result.setZoneid(zoneId);
        return result;
    }


    /**
     * Same reconciliation for the content zone's sinks, keyed by sinkid, and it needs a non-null
     * getSinkIds. Example: stored [10] and requested [] delete the row for sink 10 and add
     * nothing.
     */
    private void updateZoneSinks(int zoneId, ZoneJson zoneJson) {
        List<AamZoneSink> oldBinds = aamZoneSinkDao.listByZoneId(zoneId);

        List<Integer> sinkIdsToDelete = new ArrayList<>(oldBinds.stream()
                .map(AamZoneSinkBase::getSinkid)
                .toList());

        List<Integer> sinkIdsToAdd = new ArrayList<>(zoneJson.getSinkIds());

        for (Integer sinkId : zoneJson.getSinkIds()) {
            if (sinkIdsToDelete.contains(sinkId)) {
                sinkIdsToDelete.remove(sinkId);
                sinkIdsToAdd.remove(sinkId);
            }
        }

        List<AamZoneSink> sinksToDelete = oldBinds.stream()
                .filter(aamZoneBind -> sinkIdsToDelete.contains(aamZoneBind.getSinkid()))
                .toList();

        List<AamZoneSink> sinksToAdd = sinkIdsToAdd.stream()
                .map(physicalZoneId -> createSink(zoneId, physicalZoneId))
                .toList();

        sinksToDelete.forEach(sink -> aamZoneSinkDao.delete(sink.getId()));
        sinksToAdd.forEach(aamZoneSinkDao::save);
    }

    private AamZoneSink createSink(int zoneId, int sinkId) {
        AamZoneSink result = new AamZoneSink();
        result.setSinkid(sinkId);
        result.setZoneid(zoneId);
        return result;
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(retryFor = { SaveException.class },
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void mergeZone(int zoneId, NetspkEAamZoneType type, JsonMergePatch mergePatch) {
        // checkZone confirms that the zone exists with this type, which the unguarded get() below
        // relies on.
        checkZone(zoneId, type);
        ZoneJson zoneMerged = zoneDao.findById(zoneId)
                .map(z -> applyMergeToZone(mergePatch, z))
                .get();
        updateZone(zoneId, type, zoneMerged);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(retryFor = { SaveException.class },
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void patchZone(int zoneId, NetspkEAamZoneType type, JsonPatch patch) {
        // As in mergeZone, the type check guards the get() below.
        checkZone(zoneId, type);
        ZoneJson zonePatched = zoneDao.findById(zoneId)
                .map(z -> applyPatchToZone(patch, z))
                .get();
        updateZone(zoneId, type, zonePatched);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(retryFor = { SaveException.class },
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteZone(int zoneId) {
        // Unknown ids fail with 404 before the type switch.
        NetspkEAamZoneType type = checkZoneReturnType(zoneId);

        switch (type) {
            // Physical zones are removed with their descendants, and web audio session zones go
            // through AudioSessionsService keyed by the zone id as a string. Every other type uses
            // the plain delete.
            case PHYSICAL -> zoneDao.deletePhysicalRecursive(zoneId);
            case WEB_AUDIO_SESSION -> audioSessionsService.deleteAudioSession(String.valueOf(zoneId));
            default -> zoneDao.deleteZone(zoneId);
        }
    }

    @Override
    public int findMaxChildZoneDepth(int zoneId, NetspkEAamZoneType type) {
        // A zone that exists with another type gives 404 instead of a depth.
        checkZone(zoneId, type);

        return zoneDao.getMaxChildDepth(zoneId);
    }

    @Override
    public Page<ZoneSourceJson> listZoneSources(int zoneId, Pageable pageable, String query, LocalDateTime date) {
        // Only content zones have source assignments here, so other types give 404.
        checkZone(zoneId, NetspkEAamZoneType.CONTENT);

        // Count and page come from separate queries on the zone's prop sources with the same query
        // text.
        int count = propSourceDao.countByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode(), query);

        // Each row triggers its own sourceService.getSource call to embed the full source.
        List<ZoneSourceJson> zoneSources = propSourceDao.findByObjectIdAndObjectType(
                        zoneId, NetspkEAamPropType.ZONE.getCode(), query, pageable).stream()
                .map(ps -> mapper.asJson(ps, sourceService.getSource(ps.getSourceid())))
                .toList();

        // load basic data
        final var zoneSourcesIds = zoneSources.stream().map(ZoneSourceJson::getId).toList();

        // Schedulers are gathered for this page only, from two places: those bound to these prop
        // sources and those bound to their prop sets. The empty checks keep the DAOs from being
        // queried with empty id lists.
        List<Integer> propSetIds = new ArrayList<>();
        List<DbItfSchedulers> dbItfSchedulers = new ArrayList<>();
        if(!zoneSourcesIds.isEmpty()) {
            propSetIds = aamPropSetDao.findByPropSourceIds(zoneSourcesIds).stream().map(AamPropSetBase::getId).toList();
            // A null date loads every scheduler. A date switches both loads to their EventDate
            // variants.
            if (date == null) {
                dbItfSchedulers.addAll(dbItfSchedulersDao.loadByPropSourceIds(zoneSourcesIds));
            } else {
                dbItfSchedulers.addAll(dbItfSchedulersDao.loadByPropSourceIdsAndEventDate(zoneSourcesIds, date));
            }
        }

        if (!propSetIds.isEmpty()) {
            if (date == null) {
                dbItfSchedulers.addAll(dbItfSchedulersDao.loadByPropSetIds(propSetIds));
            } else {
                dbItfSchedulers.addAll(dbItfSchedulersDao.loadByPropSetIdsAndEventDate(propSetIds, date));
            }
        }

        // Each scheduler is converted by transformToJson, which receives the DAOs it needs as
        // arguments.
        List<SchedulerJson> schedulerJsons = dbItfSchedulers.stream()
                .map(dis -> transformToJson(dis, propSourceDao, propDao, aamSchedEventDao, devSourceDao,
                        aamPlaylistItemDao, aamLibraryItemDao, aamColourMapDao, dbItfSchedulerTimesDao, dbItfSchedulerCalendarDao, aamColourDao, aamPropSetDao, aamTemporaryDao, aamTmplBindDao)).toList();

        // Matching is by source id rather than by prop source id, so one scheduler can end up on
        // several zone sources of the page.
        assignSchedulers(zoneSources, schedulerJsons);

        return new PageImpl<>(zoneSources, pageable, count);
    }

    /**
     * Replaces each zone source's scheduler list with its matches, and a zone source with no match
     * gets an empty list.
     */
    private void assignSchedulers(List<ZoneSourceJson> zoneSources, List<SchedulerJson> schedulerJsons) {
        zoneSources.forEach(zs -> zs.setSchedulers(filterSchedulers(zs, schedulerJsons)));
    }

    /**
     * Keeps a scheduler when any of its sources has a non-null id equal to this zone source's
     * sourceId. Null ids on the scheduler side are skipped rather than compared.
     */
    private List<SchedulerJson> filterSchedulers(ZoneSourceJson zoneSources, List<SchedulerJson> schedulerJsons) {
        return schedulerJsons.stream()
                .filter(sj -> sj.getSources().stream().anyMatch(schedSource -> {
                    return Objects.nonNull(schedSource.getSourceId())
                              && schedSource.getSourceId().equals(zoneSources.getSourceId());
                }))
                .toList();
    }

    /**
     * 1. Checks input.
     * 2. Creates an AAM_PROP_SOURCES  assignment record.
     *
     * @param zoneId        the Zone ID to look for assignment
     * @param zoneSourceJson the Zone Source Assignment
     */
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(retryFor = { SaveException.class}, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    @Override
    public int createZoneSource(int zoneId, ZoneSourceJson zoneSourceJson) {
        log.debug("Creating zone source assignment {} for zone {}", zoneSourceJson, zoneId);

        // The zone must be a content zone with a ZONE prop row, and propId ties the new assignment
        // to that prop.
        checkZone(zoneId, NetspkEAamZoneType.CONTENT);
        int propId = checkPropAndGetId(zoneId);

        // An embedded source supplies the category directly. Otherwise the source is looked up by
        // sourceId, and a missing source fails with 422 before priorityGroup is checked.
        NetspkEAamSourceCategory category = zoneSourceJson.getSource() != null
                ? zoneSourceJson.getSource().getCategory()
                : checkSourceAndGetCategory(zoneSourceJson.getSourceId());

        new Validator("Zone source assignment creation")
                .checkNotNull(zoneSourceJson.getPriorityGroup(), "priorityGroup")
                .throwExceptionIfFailed(UNPROCESSABLE_ENTITY);

        // The numeric priority comes from the requested group and the source category. It
        // overwrites whatever priority the mapper copied from the request.
        Integer priority = sourcePriorityGroupService.newPriority(zoneSourceJson.getPriorityGroup(), category);

        AamPropSource aamPropSource = mapper.asEntity(zoneSourceJson, propId);
        aamPropSource.setPriority(priority);

        int id = propSourceDao.createOrUpdateAamPropSource(aamPropSource);

        log.info("Zone source assignment id={} created for zone {}", id, zoneId);

        return id;
    }

    @Override
    public void getZoneSourceSimple(int zoneId, int zoneSrcId) {
        // Throws 404 when the assignment does not belong to the zone. Unlike getZoneSource, it
        // does not check the zone type.
        checkZoneSrc(zoneId, zoneSrcId);
    }

    /**
     * Looks up the AAM_PROP_SOURCES  assignment record.
     *
     * @param zoneId    the Zone ID to look for assignment
     * @param zoneSrcId the Zone Source Assignment ID to look for
     * @return the Zone Source assignment or {@code null}
     */
    @Override
    public ZoneSourceJson getZoneSource(int zoneId, int zoneSrcId) {
        // The zone type is checked first, so a non-content zone gives 404 rather than null.
        checkZone(zoneId, NetspkEAamZoneType.CONTENT);
        Optional<AamPropSource> aamPropSourceOpt = propSourceDao.findById(zoneSrcId);

        if (aamPropSourceOpt.isPresent()) {
            AamPropSource aamPropSource = aamPropSourceOpt.get();
            final SourceJson sourceJson = sourceService.getSource(aamPropSource.getSourceid());

            return mapper.asJson(aamPropSource, sourceJson);
        }

        return null;
    }

    /**
     * 1. Checks input.
     * 2. Deletes the schedulers of an AAM_PROP_SOURCES  assignment.
     * 3. Deletes the assignment unless accessory controls use it.
     *
     * @param zoneId        the Zone ID to look for assignment
     * @param zoneSrcId     the Zone Source Assignment ID to delete
     */
    @Override
    @Transactional
    @Retryable(retryFor = { SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteZoneSource(int zoneId, int zoneSrcId) {
        // Both checks run before any deletion, so a wrong zone or an assignment from another zone
        // leaves its schedulers intact.
        checkZone(zoneId, NetspkEAamZoneType.CONTENT);
        checkZoneSrc(zoneId, zoneSrcId);

        // Each scheduler tied to the assignment is deleted through SchedulerIntermediateService,
        // even when the assignment itself is kept below.
        List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSourceId(zoneSrcId);

        schedulers.forEach(scheduler -> {
            schedulerIntermediateService.deleteScheduler(scheduler.getId());
        });

        List<AamDevAccessoryControl> controls = aamDevAccessoryControlDao.loadByPropSourceId(zoneSrcId);
        // A null or empty control list both mean no accessory control references the assignment.
        // When any does, the row stays and the method returns without an error.
        if (controls == null || controls.isEmpty()) {
            propSourceDao.delete(zoneSrcId);
        }
    }

    @Override
    @Transactional
    @Retryable(retryFor = { SaveException.class}, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateZoneSource(int zoneId, int zoneSrcId, ZoneSourceJson zoneSourceJson) {
        // This method carries the transaction and retry settings, while the checks and the write
        // are in updateZoneSourceInternal.
        updateZoneSourceInternal(zoneId, zoneSrcId, zoneSourceJson);
    }

    /**
     * 1. Checks input.
     * 2. Updates an AAM_PROP_SOURCES  assignment record.
     *
     * @param zoneId         the Zone ID to look for assignment
     * @param zoneSrcId      the Zone Source ID to look for assignment
     * @param zoneSourceJson the Zone Source Assignment update data
     */
    public void updateZoneSourceInternal(int zoneId, int zoneSrcId, ZoneSourceJson zoneSourceJson) {
        log.debug("Updating zone source assignment ID = {}, {} for zone {}", zoneSrcId, zoneSourceJson, zoneId);

        // The zone type, the assignment's membership in the zone and the zone's prop are checked
        // in that order, each failing with 404.
        checkZone(zoneId, NetspkEAamZoneType.CONTENT);
        checkZoneSrc(zoneId, zoneSrcId);
        int propId = checkPropAndGetId(zoneId);

        // Unlike creation, enabled, muted and queueable are required here, so a request or merge
        // that leaves them null fails with 422.
        new Validator("Zone source assignment update")
                .checkNotNull(zoneSourceJson.getEnabled(), "enabled")
                .checkNotNull(zoneSourceJson.getMuted(), "muted")
                .checkNotNull(zoneSourceJson.getQueueable(), "queueable")
                .checkNotNull(zoneSourceJson.getPriorityGroup(), "priorityGroup")
                .throwExceptionIfFailed(UNPROCESSABLE_ENTITY);

        // The get() relies on checkZoneSrc having confirmed the row.
        AamPropSource aamPropSourceOld = propSourceDao.findById(zoneSrcId).get();
        Integer priority = aamPropSourceOld.getPriority();
        // The category is looked up from sourceId even when the group is unchanged, so an unknown
        // source still fails with 422.
        NetspkEAamSourceCategory category = checkSourceAndGetCategory(zoneSourceJson.getSourceId());

        // The stored priority number is kept while its group equals the requested one. Only a
        // group change asks SourcePriorityGroupService for a new number, which places the
        // assignment in the new group.
        if (zoneSourceJson.getPriorityGroup() != SourcePriorityGroup.priorityGroup(priority)) {
            // change priority
            priority = sourcePriorityGroupService.newPriority(zoneSourceJson.getPriorityGroup(), category);
        }

        // The id set here names the existing row for createOrUpdateAamPropSource, and the priority
        // chosen above replaces the one from the mapper.
        AamPropSource aamPropSource = mapper.asEntity(zoneSourceJson, propId);
        aamPropSource.setId(zoneSrcId);
        aamPropSource.setPriority(priority);

        int id=propSourceDao.createOrUpdateAamPropSource(aamPropSource);

        log.info("Zone source assignment id={} updated for zone {}", id, zoneId);
    }

    @Override
    @Transactional
    @Retryable(retryFor = { SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void mergeZoneSource(int zoneId, int zoneSrcId, JsonMergePatch mergePatch) {
        log.debug("Merging zone source assignment ID = {}, {} for zone {}", zoneSrcId, mergePatch, zoneId);

        // These checks run before getZoneSource so that it cannot return null here;
        // updateZoneSourceInternal repeats them.
        checkZone(zoneId, NetspkEAamZoneType.CONTENT);
        checkZoneSrc(zoneId, zoneSrcId);

        // Merge Patch removes members set to null. The field then becomes null in ZoneSourceJson,
        // and the non-null checks of the update reject it with 422.
        ZoneSourceJson zoneSource = getZoneSource(zoneId, zoneSrcId);

        updateZoneSource(zoneId, zoneSrcId, applyMergeToZoneSource(mergePatch, zoneSource));

        log.info("Zone source {} merged", zoneSrcId);
    }

    @Override
    public List<ZoneSourceGlobJson> listZoneSourcesGlob(NetspkEAamSourceCategory category) {
        log.debug("Listing zone sources globally for category {}", category);

        // Lists the assignments of one category across all zones, each with its full source
        // embedded through sourceService.
        List<ZoneSourceGlobJson> zoneSources = propSourceDao.findZoneSourcesGlobal(category.getCode()).stream()
                .map(ps -> globMapper.asJson(ps, sourceService.getSource(ps.getSourceId())))
                .toList();

        // the first source of each priority group has no predecessor
        for (int i = 1; i < zoneSources.size(); i++) {
            // Only neighbours are compared, so group boundaries follow the order returned by
            // findZoneSourcesGlobal. Example: groups [A, A, B, B] clear precedingId on the third
            // entry only, and the first entry keeps what the mapper set.
            if (zoneSources.get(i - 1).getPriorityGroup() != zoneSources.get(i).getPriorityGroup()) {
                zoneSources.get(i).setPrecedingId(null);
            }
        }

        return zoneSources;
    }

    /**
     * Returns the zone type so deleteZone can pick its delete path, or throws 404 when the id is
     * unknown.
     */
    private NetspkEAamZoneType checkZoneReturnType(int zoneId) {
        return zoneDao.findByIdAndReturnType(zoneId)
                .orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_ZONE_NOT_EXISTS,
                        NOT_FOUND.value(), zoneId)));
    }

    /**
     * Fails with 404, naming both type and id, when no zone exists with exactly this id and type.
     */
    private void checkZone(int zoneId, NetspkEAamZoneType type) {
        if (!zoneDao.existsByIdAndType(zoneId, type)) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_ZONE_WITH_TYPE_NOT_EXISTS,
                    NOT_FOUND.value(), type.name(), zoneId));
        }
    }

    /**
     * Resolves the id of the zone's prop of object type ZONE. Zone sources are attached to that
     * prop, and its absence gives 404.
     */
    private int checkPropAndGetId(int zoneId) {
        return propDao.findByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode())
                .map(AamPropBase::getId)
                .orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(
                        AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND, NOT_FOUND.value(), zoneId)));
    }

    /**
     * Confirms that the assignment belongs to this zone, not just that it exists.
     */
    private void checkZoneSrc(int zoneId, int zoneSrcId) {
        if (!propSourceDao.existsByIdInZone(zoneSrcId, zoneId)) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_ZONE_SOURCE_NOT_FOUND_IN_ZONE, NOT_FOUND.value(), zoneSrcId, zoneId));
        }
    }

    /**
     * Jackson converts the zone to a javax.json structure, the patch is applied, and the result is
     * converted back. Conversion problems show up as IllegalArgumentException and failed
     * operations as JsonException, and both map to 400.
     */
    private ZoneJson applyPatchToZone(JsonPatch patch, ZoneJson zoneJson) {
        try {
            JsonStructure structure = patch.apply(
                    objMapper.convertValue(zoneJson, JsonStructure.class)
            );

            return objMapper.convertValue(structure, ZoneJson.class);
        } catch (IllegalArgumentException | JsonException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "JSON Patch processing failed", e);
        }
    }

    /**
     * Same round trip for merge patches, where only IllegalArgumentException is mapped to 400.
     */
    private ZoneJson applyMergeToZone(JsonMergePatch mergePatch, ZoneJson zoneJson) {
        try {
            JsonValue merged = mergePatch.apply(
                    objMapper.convertValue(zoneJson, JsonStructure.class)
            );

            return objMapper.convertValue(merged, ZoneJson.class);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "JSON Merge Patch processing failed for a zone", e);
        }
    }

    /**
     * Zone source counterpart of applyMergeToZone, used by mergeZoneSource.
     */
    private ZoneSourceJson applyMergeToZoneSource(JsonMergePatch mergePatch, ZoneSourceJson zoneSourceJson) {
        try {
            JsonValue merged = mergePatch.apply(
                    objMapper.convertValue(zoneSourceJson, JsonStructure.class)
            );

            return objMapper.convertValue(merged, ZoneSourceJson.class);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "JSON Merge Patch processing failed for a zone source", e);
        }
    }

    /**
     * The source id comes from the request body, so a missing source is reported as 422 rather
     * than 404. The category is read from the source's category entity.
     */
    private NetspkEAamSourceCategory checkSourceAndGetCategory(int sourceId) {
        AamDevSource source = devSourceDao.getAamDevSource(sourceId);
        if (source == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    AXIS_AAM_SOURCE_NOT_FOUND, UNPROCESSABLE_ENTITY.value(), sourceId));
        }

        return source.getAamCategory().getTypeEnum();
    }

    /**
     * Returns the second colon-separated segment of the filter value. For example, "x:Hall" gives
     * "Hall", and anything after a further colon is dropped.
     */
    private String extractFilter(HashMap<String, String> paramMap) {
        if (paramMap.containsKey(FILTER_PREFIX)) {
            return paramMap.get(FILTER_PREFIX).split(":")[1];
        }
        return null;
    }


    @Transactional
    @Retryable(retryFor = { SaveException.class}, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    @Override
    public void setPriorityGroup(int zoneSrcId, SourcePriorityGroup priorityGroup, NetspkEAamSourceCategory categoryEnum) {
        // Hands the priority change for this assignment to SourceService, with null as its third
        // argument.
        sourceService.changeSourcePriority(zoneSrcId, priorityGroup, null);
    }

    @Override
    public boolean zoneSourceCanBeDeleted(int zoneId, int sourceId) {
        // Delegates to ZoneUtil, which receives the DAOs it needs and holds the rules for
        // deciding.
        return ZoneUtil.zoneSourceCanBeDeleted(zoneId, sourceId, propSourceDao,aamDevAccessoryControlDao, dbItfSchedulersDao);
    }

    @Override
    public boolean zoneSourceCanBeDeleted(int propSourceId) {
        return ZoneUtil.zoneSourceCanBeDeleted( propSourceId,  aamDevAccessoryControlDao,  dbItfSchedulersDao);
    }

    @Override
    public ZoneJson getRootZone() {
        // The root zone is built with only id, name and type, then filled with templates like
        // other zones.
        ZoneJson result = zone2Json(zoneDao.getRootZone());
        fillZoneWithTemplates(result);
        return result;
    }

    /**
     * Minimal conversion that leaves the parent and all other ZoneJson fields unset.
     */
    private ZoneJson zone2Json(AamZone aamZone) {
        ZoneJson zoneJson = new ZoneJson();
        zoneJson.setId(aamZone.getId());
        zoneJson.setName(aamZone.getName());
        zoneJson.setType(aamZone.getTypeEnum());
        return zoneJson;
    }

    public void fillZoneWithTemplates(ZoneJson zoneJson) {
        // Builds a fresh TemplateDaosComposite with a nested TemplateSetDaosComposite on every
        // call, then passes it to TemplateUtil together with the zone to fill.
        var templateDaosComposite = new TemplateDaosComposite(dbItfSchedulersDao, aamColourDao, aamColourMapDao,
                aamTmplDao, new TemplateSetDaosComposite(mediaNetSourceEntryDao, aamPgAnnDao,
                aamPgAnnBindDao, aamDevSourceDao, aamPropSourceDao, aamPropDao, aamDevSinkDao, aamDevDao,
                aamDisDevDao, aamZoneDao, aamDevAccessoryDao, aamTmplSetDao, aamTmplSetSourceDao,
                dbItfSchedulersDao, aamSchedEventDao, aamSessionQueueDao, dbItfSchedulerTimesDao, aamColourDao,
                aamColourMapDao, aamTmplDao, aamPlaylistItemDao, aamLibraryItemDao, dbItfSchedulerCalendarDao,
                aamPropSetDao, singleFileIntermediateService));
        TemplateUtil.fillZoneWithTemplates(zoneJson, templateDaosComposite);
    }

}
