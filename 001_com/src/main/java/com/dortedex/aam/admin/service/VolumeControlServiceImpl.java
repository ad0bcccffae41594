/*
 * Stores and edits "volume control" records, each an AamZone of type VOLUME attached to the
 * private leader site. Each record owns a prop row holding muteEnable and one category row per
 * content type with min, max, current and default offsets and mute. It also links to other zones
 * (binds), to device sinks resolved from MACs and to accessories. Offsets arrive in whole units
 * and are stored multiplied by 1000, then divided by 1000 when read back. Updates are partial:
 * only fields the request marks dirty are touched, and each link list is diffed against stored
 * rows so only differences are saved or deleted.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccessoryShortJson;
import com.dortedex.aam.admin.api.json.DeviceShortJson;
import com.dortedex.aam.admin.api.json.VolumeControlJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.error.VolumeControllerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.AccessoryUtil;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.VolumeControlUtils;
import com.dortedex.aam.admin.util.ZoneUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

/**
 * Every write method (create, update, delete) runs in a transaction and is retried on
 * SaveException. The attempt count and delay come from the spring.datasource.retry properties, and
 * each retry is reported to the "retryLogger" listener bean.
 */
@Service
@Slf4j
public class VolumeControlServiceImpl implements VolumeControlService {

    /**
     * All collaborators are final and set once by the constructor; the service keeps no other
     * fields, so calls share only the database.
     */
    private final AamZoneDao aamZoneDao;
    private final AamSiteDao aamSiteDao;
    private final AamPropDao aamPropDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevDao aamDevDao;
    private final AamZoneAccessoryDao aamZoneAccessoryDao;

    /**
     * The parameter order puts aamCategoryDao before aamPropCategoryDao, unlike the field order,
     * so positional callers must follow this signature.
     */
    public VolumeControlServiceImpl(AamZoneDao aamZoneDao, AamSiteDao aamSiteDao, AamPropDao aamPropDao, AamCategoryDao aamCategoryDao,
                                    AamPropCategoryDao aamPropCategoryDao, AamZoneBindDao aamZoneBindDao, AamZoneSinkDao aamZoneSinkDao,
                                    AamDevSinkDao aamDevSinkDao, AamDevDao aamDevDao, AamZoneAccessoryDao aamZoneAccessoryDao) {
        this.aamZoneDao = aamZoneDao;
        this.aamSiteDao = aamSiteDao;
        this.aamPropDao = aamPropDao;
        this.aamPropCategoryDao = aamPropCategoryDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDevDao = aamDevDao;
        this.aamZoneAccessoryDao = aamZoneAccessoryDao;
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public Integer create(VolumeControlJson data) {
        // Runs first, so the unguarded multiplications of min and max offset below never unbox a
        // null.
        validateNotNulls(data);
        // Passing null as the id makes any existing link of these accessories to any VOLUME zone a
        // conflict.
        validateAccessories(data, null);
        final AamZone volumeControl = new AamZone();
        volumeControl.setName(data.getName());
        volumeControl.setType(NetspkEAamZoneType.VOLUME.getCode());
        // New volume controls are always placed on the private leader site.
        volumeControl.setSiteid(this.aamSiteDao.getPrivateLeaderSite().getId());
        // The zone is saved before anything else because every prop, category and link row below
        // references volumeControl.getId().
        this.aamZoneDao.save(volumeControl);

        PropCategoryUtil.createAndSaveProp(volumeControl, this.aamPropDao, data.getMuteEnable());
        // Offsets are scaled by 1000 for storage, e.g. minOffset -20 becomes -20000. Null current
        // or default offsets are stored as 0, while min and max need no guard because
        // validateNotNulls already rejected nulls.
        AamPropCategory prototype = PropCategoryUtil.preparePrototype(
                data.getMinOffset() * 1000,
                data.getMaxOffset() * 1000,
                data.getCurrentOffset() != null ? data.getCurrentOffset() * 1000 : 0,
                data.getDefaultOffset() != null ? data.getDefaultOffset() * 1000 : 0,
                data.getMute());
        PropCategoryUtil.createAndSaveCategoriesForVolume(volumeControl, data.getContentTypes(), prototype,
                aamPropCategoryDao, aamCategoryDao);

        // Null and empty lists are both skipped, so a volume control may be created with no zones,
        // devices or accessories.
        if (data.getZones() != null && !data.getZones().isEmpty()) {
            List<AamZoneBind> bindsToAdd = data.getZones().stream()
                    .map(zone -> createBind(volumeControl.getId(), zone.getId()))
                    .toList();
            bindsToAdd.forEach(aamZoneBindDao::save);
        }
        // createSink looks each MAC up and throws unless that device has exactly one sink, which
        // stops the creation at the first such device.
        if (data.getDevices() != null && !data.getDevices().isEmpty()) {
            List<AamZoneSink> sinksToAdd = data.getDevices().stream()
                    .map(dev -> createSink(volumeControl.getId(), dev.getMac()))
                    .toList();
            sinksToAdd.forEach(aamZoneSinkDao::save);
        }

        if (data.getAccessories() != null && !data.getAccessories().isEmpty()) {
            List<AamZoneAccessory> accessoriesToAdd = data.getAccessories().stream()
                    .map(accessoryShortJson -> createAccessory(volumeControl.getId(), accessoryShortJson.getId()))
                    .toList();
            accessoriesToAdd.forEach(aamZoneAccessoryDao::save);
        }
        return volumeControl.getId();
    }

    /**
     * Builds an unsaved link row; callers decide whether it is saved or only used for comparison.
     */
    private AamZoneAccessory createAccessory(Integer volumeControlId, Integer accessoryId) {
        AamZoneAccessory aamZoneAccessory = new AamZoneAccessory();
        aamZoneAccessory.setZoneid(volumeControlId);
        aamZoneAccessory.setAccessoryid(accessoryId);
        return aamZoneAccessory;
    }

    /**
     * Collects every missing required field before throwing, so a single 400 reports all of them.
     * The messages are appended without a separator, e.g. missing name and minOffset give "Name
     * must not be nullMinOffset must not be null".
     */
    private void validateNotNulls(VolumeControlJson data) {
        String message = "";
        if (data.getName() == null) {
            message += "Name must not be null";
        }
        if (data.getMinOffset() == null) {
            message +=  "MinOffset must not be null";
        }
        if (data.getMaxOffset() == null) {
            message += "MaxOffset must not be null";
        }
        if (message.length() > 0) {
            throw new AxisErrorException(new AxisErrorResponse(message, 400));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public VolumeControlJson getOne(Integer id) {
        return getOneInternal(id);
    }

    /**
     * Shared by getOne and update, so update returns the state re-read after its own changes. An
     * id that exists but is not a VOLUME zone is also reported as not found.
     */
    private VolumeControlJson getOneInternal(Integer id) {
        AamZone aamZone = this.aamZoneDao.getAamZone(id, NetspkEAamZoneType.VOLUME);
        if (aamZone == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), id));
        }
        return transformToJson(aamZone);
    }

    /**
     * transformToJson issues several DAO queries per zone (binds, sinks, devices, accessories), so
     * cost grows with the number of volume controls and their links.
     */
    @Override
    @Transactional(readOnly = true)
    public List<VolumeControlJson> getAll() {
        List<AamZone> aamZones = this.aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME));
        return aamZones.stream().map(this::transformToJson).toList();
    }

    /**
     * Delegates straight to deleteZone; this method itself checks neither existence nor the VOLUME
     * type.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void delete(int volumeControlId) {
        this.aamZoneDao.deleteZone(volumeControlId);
    }

    /**
     * Applies only dirty fields. Accessory conflicts are checked first, then name, muteEnable,
     * zones, devices and accessories, and finally the category rows that hold offsets and mute.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public VolumeControlJson update(VolumeControlJson volumeControl, int volumeControlId) {
        validateAccessories(volumeControl, volumeControlId);

        // Stays null unless the name is dirty; processPropCategories loads the zone itself when it
        // receives null.
        AamZone aamZone = null;

        aamZone = processName(volumeControl, volumeControlId, aamZone);
        // muteEnable is handled before the categories, so a muteEnable sent in the same request
        // already governs whether a mute change is allowed.
        Boolean currentMuteEnable = processMuteEnable(volumeControl, volumeControlId);

        processZones(volumeControl, volumeControlId);
        processDevices(volumeControl, volumeControlId);
        processAccessories(volumeControl, volumeControlId);
        processPropCategories(volumeControl, volumeControlId, aamZone, currentMuteEnable);
        return getOneInternal(volumeControlId);
    }

    @Override
    public void resetVolumeToDefault(int volumeControlId) {
        AamZone aamZone = this.aamZoneDao.getAamZone(volumeControlId, NetspkEAamZoneType.VOLUME);
        this.resetVolumeZone(aamZone);
    }

    /**
     * Copies the stored default offset into the current offset through the normal partial-update
     * path. The default is divided by 1000 because prepareCurrentOffset multiplies it back, e.g.
     * -6000 becomes -6 and is stored again as -6000. A value such as 1500 comes back as 1000,
     * since the division truncates.
     */
    private void resetVolumeZone(@Validated @NotNull AamZone aamZone) {
        Integer defaultOffset = VolumeControlUtils.extractDefaultOffset(aamZone);
        VolumeControlJson tmpVolumeControlJson = new VolumeControlJson();
        tmpVolumeControlJson.setCurrentOffset(defaultOffset / 1000);
        // Only currentOffset is marked dirty, so every other category value is kept from the
        // stored zone.
        tmpVolumeControlJson.setDirtyFields(Set.of("currentOffset"));
        processPropCategories(tmpVolumeControlJson, aamZone.getId(), aamZone);
    }

    /**
     * Resets every VOLUME zone one after another, each through the same per-zone path.
     */
    @Override
    public void resetVolumeToDefault() {
        List<AamZone> aamZones = this.aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME));
        aamZones.forEach(this::resetVolumeZone);
    }

    /**
     * Passes muteEnable true, so callers of this overload can never trigger the mute-change
     * rejection.
     */
    private void processPropCategories(VolumeControlJson volumeControl, int volumeControlId, AamZone aamZone) {
        processPropCategories(volumeControl, volumeControlId, aamZone, true);
    }

    /**
     * Does nothing unless at least one of the six category fields is dirty. Otherwise it merges
     * the dirty request values with the stored ones, rebuilds the category list from a prototype,
     * and diffs old against new by categoryid.
     */
    private void processPropCategories(VolumeControlJson volumeControl, int volumeControlId, AamZone aamZone, Boolean muteEnable) {
        if (volumeControl.isDirtyField("contentTypes") ||
                volumeControl.isDirtyField("minOffset") || volumeControl.isDirtyField("maxOffset") ||
                volumeControl.isDirtyField("currentOffset") || volumeControl.isDirtyField("defaultOffset") ||
                volumeControl.isDirtyField("mute")) {

            if (aamZone == null) {
                aamZone = this.aamZoneDao.getAamZone(volumeControlId, NetspkEAamZoneType.VOLUME);
            }
            if (aamZone == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                        VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND,
                        HttpStatus.NOT_FOUND.value(), volumeControlId));
            }

            // Each prepare step returns the stored value, already scaled, when its field is clean.
            // When the field is dirty it returns the request value, scaled by 1000 for offsets.
            List<NetspkEAamSourceCategory> contentTypesTmp = prepareContentTypes(volumeControl, aamZone);
            Integer minOffsetTmp = prepareMinOffset(volumeControl, aamZone);
            Integer maxOffsetTmp = prepareMaxOffset(volumeControl, aamZone);
            Integer currentOffsetTmp = prepareCurrentOffset(volumeControl, aamZone);
            Integer defaultOffsetTmp = prepareDefaultOffset(volumeControl, aamZone);
            Boolean muteTmp = prepareMute(volumeControl, aamZone, muteEnable);

            // Takes a copy before the rebuild, because the categories are read again from the same
            // prop right after createCategoriesForVolume.
            List<AamPropCategory> oldCategories = new ArrayList<>(aamZone.getAamProp().getAamPropCategories());
            AamPropCategory prototype = PropCategoryUtil.preparePrototype(minOffsetTmp, maxOffsetTmp, currentOffsetTmp,
                    defaultOffsetTmp, muteTmp);
            PropCategoryUtil.createCategoriesForVolume(aamZone, contentTypesTmp, prototype, this.aamCategoryDao);
            List<AamPropCategory> newCategories = aamZone.getAamProp().getAamPropCategories();

            // findCategoriesForUpdate copies the old row ids onto matching new categories, so the
            // saves below overwrite existing rows instead of inserting duplicates.
            List<AamPropCategory> categoriesToUpdate = findCategoriesForUpdate(oldCategories, newCategories);
            List<AamPropCategory> categoriesToInsert = findCategoriesForInsert(oldCategories, newCategories);
            List<AamPropCategory> categoriesToDelete = findCategoriesForDelete(oldCategories, newCategories);

            categoriesToUpdate.forEach(aamPropCategoryDao::save);
            categoriesToInsert.forEach(aamPropCategoryDao::save);
            // Deletions run last, after matched rows are updated and new content types inserted.
            categoriesToDelete.forEach(aamPropCategoryDao::delete);
        }
    }

    private Boolean prepareMute(VolumeControlJson volumeControl, AamZone aamZone, Boolean muteEnable) {
        Boolean muteTmp = VolumeControlUtils.extractMute(aamZone);
        if (volumeControl.isDirtyField("mute")) {
            muteTmp = extractAndValidateMute(volumeControl, muteTmp, muteEnable);
        }
        return muteTmp;
    }

    /**
     * A mute change is rejected with 400 only when muteEnable is explicitly false and the
     * requested value differs from the stored one. For example, stored false with requested true
     * and muteEnable false throws, while resending the same value passes. When muteEnable is null
     * or true, any requested value, including null, is returned.
     */
    private Boolean extractAndValidateMute(VolumeControlJson volumeControl, Boolean muteTmp, Boolean muteEnable) {
        if (muteEnable != null && !muteEnable && (
                        (muteTmp != null && !muteTmp.equals(volumeControl.getMute()) || (muteTmp == null && volumeControl.getMute() != null)))
        ) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    VolumeControllerExceptionCodes.AXIS_AAM_COULD_NOT_CHANGE_MUTE,
                    HttpStatus.BAD_REQUEST.value()));
        }
        return volumeControl.getMute();
    }

    /**
     * A dirty null default offset is returned as null rather than scaled; a dirty 3 becomes 3000.
     */
    private Integer prepareDefaultOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer defaultOffsetTmp = volumeControl.getDefaultOffset();
        if (!volumeControl.isDirtyField("defaultOffset")) {
            defaultOffsetTmp = VolumeControlUtils.extractDefaultOffset(aamZone);
        }
        else if (defaultOffsetTmp != null) {
            defaultOffsetTmp = defaultOffsetTmp * 1000;
        }
        return defaultOffsetTmp;
    }

    /**
     * A dirty current offset is scaled, e.g. -10 becomes -10000; a clean one is taken from the
     * stored zone unchanged.
     */
    private Integer prepareCurrentOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer currentOffsetTmp = volumeControl.getCurrentOffset();
        if (!volumeControl.isDirtyField("currentOffset")) {
            currentOffsetTmp = VolumeControlUtils.extractCurrentOffset(aamZone);
        } else {
            currentOffsetTmp = currentOffsetTmp * 1000;
        }
        return currentOffsetTmp;
    }

    private Integer prepareMaxOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer maxOffsetTmp = volumeControl.getMaxOffset();
        if (!volumeControl.isDirtyField("maxOffset")) {
            maxOffsetTmp = VolumeControlUtils.extractMaxOffset(aamZone);
        } else {
            maxOffsetTmp = maxOffsetTmp * 1000;
        }
        return maxOffsetTmp;
    }

    private Integer prepareMinOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer minOffsetTmp = volumeControl.getMinOffset();
        if (!volumeControl.isDirtyField("minOffset")) {
            minOffsetTmp = VolumeControlUtils.extractMinOffset(aamZone);
        } else {
            minOffsetTmp = minOffsetTmp * 1000;
        }
        return minOffsetTmp;
    }

    /**
     * A dirty list is used exactly as sent, so a dirty null or empty list drives the category
     * rebuild with no content types.
     */
    private List<NetspkEAamSourceCategory> prepareContentTypes(VolumeControlJson volumeControl, AamZone aamZone) {
        List<NetspkEAamSourceCategory> contentTypesTmp;
        if (volumeControl.isDirtyField("contentTypes")) {
            contentTypesTmp = volumeControl.getContentTypes();
        } else {
            contentTypesTmp = VolumeControlUtils.extractCategories(aamZone);
        }
        return contentTypesTmp;
    }

    /**
     * A dirty null device list is treated as empty, so every existing sink link of this volume
     * control is deleted. Each MAC is resolved through createSink, which throws for a device
     * without exactly one sink.
     */
    private void processDevices(VolumeControlJson volumeControl, int volumeControlId) {
        if (volumeControl.isDirtyField("devices")) {
            if (volumeControl.getDevices() == null) {
                volumeControl.setDevices(new ArrayList<>());
            }
            List<AamZoneSink> sinksNew = volumeControl.getDevices().stream()
                    .map(dev -> createSink(volumeControlId, dev.getMac()))
                    .toList();
            List<AamZoneSink> sinksOld = this.aamZoneSinkDao.listByZoneId(volumeControlId);
            compareAndSaveSinks(sinksOld, sinksNew);
        }
    }

    /**
     * Same pattern for bound zones, where a dirty null clears all binds. Matching is by child zone
     * id.
     */
    private void processZones(VolumeControlJson volumeControl, int volumeControlId) {
        if (volumeControl.isDirtyField("zones")) {
            if (volumeControl.getZones() == null) {
                volumeControl.setZones(new ArrayList<>());
            }
            List<AamZoneBind> bindsNew = volumeControl.getZones().stream()
                    .map(zone -> createBind(volumeControlId, zone.getId()))
                    .toList();
            List<AamZoneBind> bindsOld = this.aamZoneBindDao.listByZoneId(volumeControlId);
            compareAndSaveBinds(bindsOld, bindsNew);
        }
    }

    /**
     * Same pattern for accessories, where a dirty null removes every accessory link.
     */
    private void processAccessories(VolumeControlJson volumeControl, int volumeControlId) {
        if (volumeControl.isDirtyField("accessories")) {
            if (volumeControl.getAccessories() == null) {
                volumeControl.setAccessories(new ArrayList<>());
            }
            List<AamZoneAccessory> accessoriesNew = volumeControl.getAccessories().stream()
                    .map(accessoryShortJson -> createAccessory(volumeControlId, accessoryShortJson.getId()))
                    .toList();
            List<AamZoneAccessory> accessoriesOld = this.aamZoneAccessoryDao.getByZone(volumeControlId);
            compareAndSaveAccessories(accessoriesOld, accessoriesNew);
        }
    }

    /**
     * On update, only links to a different VOLUME zone conflict; links to non-volume zones or to
     * this same volume control are allowed. On create, any link to a VOLUME zone conflicts, and
     * the error carries the accessory and zone of the first link in the returned list.
     */
    private void validateAccessories(VolumeControlJson volumeControl, Integer volumeControlId) {
        if (volumeControl.getAccessories() != null && !volumeControl.getAccessories().isEmpty()) {
            List<Integer> accessoryIds = volumeControl.getAccessories().stream()
                    .map(AccessoryShortJson::getId)
                    .toList();
            List<AamZoneAccessory> aamZoneAccessories = this.aamZoneAccessoryDao.listByAccessoryIds(accessoryIds);
            if (volumeControlId != null) {
                aamZoneAccessories.forEach(aamZoneAccessory -> {
                    if (aamZoneAccessory.getZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME) &&
                            !Objects.equals(aamZoneAccessory.getZoneid(), volumeControlId)) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                                VolumeControllerExceptionCodes.AXIS_AAM_ACCESSORY_ALREADY_ASSIGNED,
                                HttpStatus.UNPROCESSABLE_ENTITY.value(),
                                aamZoneAccessory.getAccessoryid(), aamZoneAccessory.getZoneid()));
                    }
                });
            } else {
                if (!aamZoneAccessories.isEmpty() && aamZoneAccessories.stream()
                        .anyMatch(zoneAccessory -> zoneAccessory.getZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME))) {
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                            VolumeControllerExceptionCodes.AXIS_AAM_ACCESSORY_ALREADY_ASSIGNED,
                            HttpStatus.UNPROCESSABLE_ENTITY.value(),
                            aamZoneAccessories.get(0).getAccessoryid(), aamZoneAccessories.get(0).getZoneid()));
                }
            }
        }
    }

    /**
     * Always loads the prop, saves it only when muteEnable is dirty, and returns the effective
     * value, either stored or newly set, for the mute check in processPropCategories.
     */
    private Boolean processMuteEnable(VolumeControlJson volumeControl, int volumeControlId) {
        AamProp aamProp = this.aamPropDao.loadPropByZone(volumeControlId);
        if (volumeControl.isDirtyField("muteEnable")) {
            aamProp.setMuteenable(volumeControl.getMuteEnable());
            aamPropDao.saveAamProp(aamProp);
        }
        return aamProp.getMuteenable();
    }

    /**
     * Loads and saves the zone only when the name is dirty. The loaded zone is returned so
     * processPropCategories can reuse it without another query.
     */
    private AamZone processName(VolumeControlJson volumeControl, int volumeControlId, AamZone aamZone) {
        if (volumeControl.isDirtyField("name")) {
            aamZone = this.aamZoneDao.getAamZone(volumeControlId, NetspkEAamZoneType.VOLUME);
            aamZone.setName(volumeControl.getName());
            aamZoneDao.save(aamZone);
        }
        return aamZone;
    }

    /**
     * Old categories whose categoryid no longer appears among the new ones.
     */
    private List<AamPropCategory> findCategoriesForDelete(List<AamPropCategory> oldCategories, List<AamPropCategory> newCategories) {
        return removeSame(oldCategories, newCategories);
    }

    /**
     * New categories whose categoryid did not exist before.
     */
    private List<AamPropCategory> findCategoriesForInsert(List<AamPropCategory> oldCategories, List<AamPropCategory> newCategories) {
        return removeSame(newCategories, oldCategories);
    }

    /**
     * Matches by categoryid only and removes from a copy, so the list being iterated is never
     * modified. For old ids {1,2} and new ids {2,3}, deletion yields {1} and insertion yields {3}.
     */
    private List<AamPropCategory> removeSame(List<AamPropCategory> fullCategories, List<AamPropCategory> toRemoveCategories) {
        List<AamPropCategory> result = new ArrayList<>(fullCategories);
        fullCategories.forEach(nc -> toRemoveCategories.forEach(oc -> {
            if (nc.getCategoryid().intValue() == oc.getCategoryid().intValue()) {
                result.remove(nc);
            }
        }));
        return result;
    }

    /**
     * For the same example, it returns the new category with id 2, carrying the old row's id so
     * that save updates that row.
     */
    private List<AamPropCategory> findCategoriesForUpdate(List<AamPropCategory> oldCategories, List<AamPropCategory> newCategories) {
        List<AamPropCategory> result = new ArrayList<>();
        oldCategories.forEach(oc -> newCategories.forEach(nc -> {
            if (nc.getCategoryid().intValue() == oc.getCategoryid().intValue()) {
                nc.setId(oc.getId());
                result.add(nc);
            }
        }));
        return result;
    }

    /**
     * Binds are matched by child zone id. With saved children {5,7} and new {7,9}, a bind for 9 is
     * saved and the bind for 5 is deleted by its row id, while 7 is left untouched.
     */
    private void compareAndSaveBinds(List<AamZoneBind> savedZoneBinds, List<AamZoneBind> newZoneBinds) {
        List<AamZoneBind> newBindsToAdd = new ArrayList<>(newZoneBinds);
        newZoneBinds.forEach(nb -> savedZoneBinds.forEach(sb -> {
            if (isSame(sb, nb)) {
                newBindsToAdd.remove(nb);
            }
        }));
        newBindsToAdd.forEach(aamZoneBindDao::save);

        List<AamZoneBind> oldBindsToDelete = new ArrayList<>(savedZoneBinds);
        savedZoneBinds.forEach(sb -> newZoneBinds.forEach(nb -> {
            if (isSame(sb, nb)) {
                oldBindsToDelete.remove(sb);
            }
        }));
        oldBindsToDelete.forEach(b -> aamZoneBindDao.delete(b.getId()));
    }

    /**
     * Same diff for sinks, matched by sink id; stored rows that are not requested are deleted by
     * their own id.
     */
    private void compareAndSaveSinks(List<AamZoneSink> savedZoneSinks, List<AamZoneSink> newZoneSinks) {
        List<AamZoneSink> newSinksToAdd = new ArrayList<>(newZoneSinks);
        newZoneSinks.forEach(ns -> savedZoneSinks.forEach(ss -> {
            if (isSame(ss, ns)) {
                newSinksToAdd.remove(ns);
            }
        }));
        newSinksToAdd.forEach(aamZoneSinkDao::save);

        List<AamZoneSink> oldSinksToDelete = new ArrayList<>(savedZoneSinks);
        savedZoneSinks.forEach(ss -> newZoneSinks.forEach(ns -> {
            if (isSame(ss, ns)) {
                oldSinksToDelete.remove(ss);
            }
        }));
        oldSinksToDelete.forEach(s -> aamZoneSinkDao.delete(s.getId()));
    }

    /**
     * Same diff for accessories, matched by accessory id.
     */
    private void compareAndSaveAccessories(List<AamZoneAccessory> savedZoneAccessory, List<AamZoneAccessory> newZoneAccessory) {
        List<AamZoneAccessory> newAccessoriesToAdd = new ArrayList<>(newZoneAccessory);
        newZoneAccessory.forEach(na -> savedZoneAccessory.forEach(sa -> {
            if (isSame(sa, na)) {
                newAccessoriesToAdd.remove(na);
            }
        }));
        newAccessoriesToAdd.forEach(aamZoneAccessoryDao::save);

        List<AamZoneAccessory> oldAccessoriesToDelete = new ArrayList<>(savedZoneAccessory);
        savedZoneAccessory.forEach(sa -> newZoneAccessory.forEach(na -> {
            if (isSame(sa, na)) {
                oldAccessoriesToDelete.remove(sa);
            }
        }));
        oldAccessoriesToDelete.forEach(s -> aamZoneAccessoryDao.delete(s.getId()));
    }

    /**
     * Compares with intValue because == on two Integer objects would compare references; a null id
     * would throw on unboxing.
     */
    private boolean isSame(AamZoneBind savedZoneBinds, AamZoneBind candidateZoneBind) {
        return savedZoneBinds.getChildid().intValue() == candidateZoneBind.getChildid().intValue();
    }

    private boolean isSame(AamZoneSink savedZoneBinds, AamZoneSink candidateZoneBind) {
        return savedZoneBinds.getSinkid().intValue() == candidateZoneBind.getSinkid().intValue();
    }

    private boolean isSame(AamZoneAccessory savedZoneAccessory, AamZoneAccessory candidateZoneAccessory) {
        return savedZoneAccessory.getAccessoryid().intValue() == candidateZoneAccessory.getAccessoryid().intValue();
    }

    /**
     * Offsets are divided by 1000 with integer division, which truncates toward zero, e.g. -2500
     * is shown as -2.
     */
    private VolumeControlJson transformToJson(AamZone aamZone) {
        VolumeControlJson volumeControlJson = new VolumeControlJson();
        volumeControlJson.setId(aamZone.getId().toString());
        volumeControlJson.setName(aamZone.getName());
        volumeControlJson.setZones(extractZones(aamZone));
        volumeControlJson.setDevices(extractDevices(aamZone));
        volumeControlJson.setContentTypes(VolumeControlUtils.extractCategories(aamZone));
        volumeControlJson.setMinOffset(VolumeControlUtils.extractMinOffset(aamZone) / 1000);
        volumeControlJson.setMaxOffset(VolumeControlUtils.extractMaxOffset(aamZone) / 1000);
        volumeControlJson.setCurrentOffset(VolumeControlUtils.extractCurrentOffset(aamZone) / 1000);
        volumeControlJson.setDefaultOffset(VolumeControlUtils.extractDefaultOffset(aamZone) / 1000);
        volumeControlJson.setMute(VolumeControlUtils.extractMute(aamZone));
        volumeControlJson.setMuteEnable(VolumeControlUtils.extractMuteEnable(aamZone));

        volumeControlJson.setAccessories(extractAccessories(aamZone));

        return volumeControlJson;
    }

    /**
     * Issues one device lookup per sink link through transformZoneSink2Device.
     */
    private List<DeviceShortJson> extractDevices(AamZone aamZone) {
        List<AamZoneSink> aamZoneSinks = this.aamZoneSinkDao.listByZoneId(aamZone.getId());
        return aamZoneSinks.stream().map(aamZoneSink -> transformZoneSink2Device(aamZoneSink)).toList();
    }

    /**
     * Resolves the sink to its device for the MAC and name, then takes the first PHYSICAL zone
     * that also contains this sink as the device's zone. Any failure in that search is logged and
     * swallowed, so the device is still returned without a zone, and a path is built only when a
     * zone was found.
     */
    private DeviceShortJson transformZoneSink2Device(AamZoneSink aamZoneSink) {
        DeviceShortJson deviceShortJson = new DeviceShortJson();
        AamDev aamDev = aamDevDao.getDevice(aamDevSinkDao.getAamDevSink(aamZoneSink.getSinkid()).getDevid());

        deviceShortJson.setMac(aamDev.getStringid());
        deviceShortJson.setName(aamDev.getName());
        try {
            this.aamZoneSinkDao.listBySinkId(aamZoneSink.getSinkid()).stream()
                    .filter(zs -> this.aamZoneDao.getAamZone(zs.getZoneid()).getType().equals(NetspkEAamZoneType.PHYSICAL.getCode()))
                    .findFirst()
                    .ifPresent(zs -> deviceShortJson.setZoneId(zs.getZoneid()));
        }
        catch (Exception ex) {
            log.error("error in transformZoneSink2Device ", ex);
        }
        if (deviceShortJson.getZoneId() != null) {
            deviceShortJson.setPath(ZoneUtil.constructPath(
                    deviceShortJson.getZoneId(), aamZoneDao, aamZoneBindDao));
        }
        return deviceShortJson;
    }

    /**
     * Each bind's child zone is turned into a brief, path-bearing entry through ZoneUtil.
     */
    private List<ZoneBriefJson> extractZones(AamZone aamZone) {
        List<AamZoneBind> aamZoneBinds = this.aamZoneBindDao.listByZoneId(aamZone.getId());
        return aamZoneBinds.stream()
                .map(aamZoneBind -> ZoneUtil.constructZoneBrief(aamZoneBind.getChildid(), aamZoneDao, aamZoneBindDao))
                .toList();
    }
    private List<AccessoryShortJson> extractAccessories(AamZone aamZone) {
        List<AamZoneAccessory> aamZoneAccessories = this.aamZoneAccessoryDao.getByZone(aamZone.getId());
        return aamZoneAccessories.stream().map(this::transformToShortJson).toList();
    }

    /**
     * The serial number is always left null, and the status is null when the accessory has no
     * stat.
     */
    private AccessoryShortJson transformToShortJson(AamZoneAccessory aamZoneAccessory) {
        AccessoryShortJson result = new AccessoryShortJson();
        result.setId(aamZoneAccessory.getAccessoryid());
        result.setSerialNumber(null);
        result.setStatus(aamZoneAccessory.getAccessory().getStat() != null ? aamZoneAccessory.getAccessory().getStat().getStateEnum() : null);
        result.setName(aamZoneAccessory.getAccessory().getName());
        result.setAccessoryHostDevice(AccessoryUtil.extractHostDevice(aamZoneAccessory.getAccessory()));
        return result;
    }

    /**
     * Builds an unsaved bind whose zoneid is the volume control and whose childid is the bound
     * zone.
     */
    private AamZoneBind createBind(int zoneId, int physicalZoneId) {
        AamZoneBind result = new AamZoneBind();
        result.setChildid(physicalZoneId);
        result.setZoneid(zoneId);
        return result;
    }

    /**
     * The device is found by MAC and must own exactly one sink; otherwise a 503 error naming the
     * MAC is thrown. The returned link is not saved here.
     */
    private AamZoneSink createSink(int zoneId, String mac) {
        AamDev device = this.aamDevDao.getDeviceAndSinks(mac);
        List<AamDevSink> devSinks = device.getDevSinks();
        if (devSinks.size() != 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    VolumeControllerExceptionCodes.AXIS_AAM_ONE_SINK_PER_DEVICE, 503, mac));
        }
        AamZoneSink result = new AamZoneSink();
        result.setSinkid(devSinks.get(0).getId());
        result.setZoneid(zoneId);
        return result;
    }
}
