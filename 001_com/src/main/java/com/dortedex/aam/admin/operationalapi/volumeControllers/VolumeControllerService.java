/*
 * Reads and changes volume-type zones. Lookups turn an AamZone into a VolumeController through
 * transformToJson. Each of the three transactional writes loads the zone, computes one volume
 * and/or mute value, copies it onto every AamPropCategory of the zone's prop, and saves each
 * category. Volumes arrive as doubles and are stored as integers scaled by 1000, and each stored
 * volume must lie within that category's own min and max. Mute changes are checked against the
 * prop's mute-enable flag, so an explicitly disabled flag blocks any change of the current mute
 * state. A missing zone ends in a 404 AxisErrorException, and range or mute violations end in a
 * 422.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.VolumeControllerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.PropCategoryUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.dortedex.aam.admin.operationalapi.volumeControllers.VolumeControllersUtil.transformToJson;
import static com.dortedex.aam.admin.util.VolumeControlUtils.extractCurrentOffset;
import static com.dortedex.aam.admin.util.VolumeControlUtils.extractMute;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class VolumeControllerService {

    private final AamZoneDao aamZoneDao;
    private final AamPropDao aamPropDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamPropCategoryDao aamPropCategoryDao;

    @Transactional(readOnly = true)
    public VolumeController getOne(Integer id) {
        return getOneInternal(id);
    }

    @Transactional(readOnly = true)
    public List<VolumeController> getAll() {
        // Only zones of type VOLUME are requested, so zones of other types never appear in the
        // result.
        List<AamZone> volumeZones = aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME));
        if(volumeZones != null) {
            return volumeZones.stream().map(volumeZone -> transformToJson(volumeZone, aamZoneBindDao, aamZoneSinkDao)).toList();
        }
        // When the DAO yields null the caller gets null, not an empty list; an empty DAO list maps
        // to an empty list.
        return null;
    }

    private VolumeController getOneInternal(Integer id) {
        // Because the lookup filters by VOLUME type, an existing id that belongs to another zone
        // type is reported as not found, the same as an unknown id.
        AamZone aamZone = aamZoneDao.getAamZone(id, NetspkEAamZoneType.VOLUME);
        if (aamZone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND, HttpStatus.NOT_FOUND.value(), id));
        }
        return transformToJson(aamZone, aamZoneBindDao, aamZoneSinkDao);
    }

    //#region Update zones

    @Transactional
    public void update(String volumeControllerId, VolumeControllerPatch volumeControllerPatch) {
        // The id arrives as a String here, so a non-numeric id makes Integer.parseInt throw
        // NumberFormatException before any lookup.
        AamZone aamZone = aamZoneDao.getAamZone(Integer.parseInt(volumeControllerId), NetspkEAamZoneType.VOLUME);
        if (aamZone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND, HttpStatus.NOT_FOUND.value(), Integer.parseInt(volumeControllerId)));
        }
        // Both values are resolved once, before the loop, so every category receives the same
        // volume and mute. Null fields in the patch fall back to the zone's current values, which
        // makes the PATCH partial.
        Integer currentOffsetTmp = prepareCurrentOffset(volumeControllerPatch.getVolumeOffset(), aamZone);
        Boolean muteEnable = getMuteEnable(Integer.parseInt(volumeControllerId));
        Boolean muteTmp = prepareMute(volumeControllerPatch.getMuted(), aamZone, muteEnable);

        List<AamPropCategory> categories = aamZone.getAamProp().getAamPropCategories();

        // Each category is validated against its own range only after its volume is set. If a
        // later category fails, the earlier ones in the list have already been passed to save.
        categories.forEach(aamPropCategory -> {
            PropCategoryUtil.setMute(muteTmp, aamPropCategory); // muting
            aamPropCategory.setVolume(currentOffsetTmp); // changing volume

            // kontrola rozsahu volume
            validateVolume(aamPropCategory);

            aamPropCategoryDao.save(aamPropCategory);
        });
    }

    private void validateVolume(AamPropCategory aamPropCategory) {
        validateVolume(aamPropCategory.getVolume(), aamPropCategory.getMaxvolume(), aamPropCategory.getMinvolume());
    }

    /**
     * Kontrola Min/Max volume
     *
     * @param volume    hlasitost
     * @param maxVolume maximalni hlasitost
     * @param minVolume minimalni hlasitost
     * @throws AxisErrorException hlasitosti jsou mimo rozsah
     */
    private void validateVolume(Integer volume, Integer maxVolume, Integer minVolume) {
        // Both bounds are inclusive and use the scaled integer unit. The error reports them
        // divided by 1000, so a maxVolume of 10000 is shown as 10.0.
        if (volume > maxVolume || volume < minVolume) {
            throw new AxisErrorException(prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_CURRENT_VOLUME_MINMAX, HttpStatus.UNPROCESSABLE_ENTITY.value(), (double) maxVolume / 1000, (double) minVolume / 1000));
        }
    }


    private Integer prepareCurrentOffset(Double volumeOffset, AamZone aamZone) {
        Integer currentOffsetTmp;
        // predana hodnota != null
        if (volumeOffset != null) {
            // A supplied value is absolute, not relative: 2.5 becomes 2500 whatever the stored
            // offset is.
            currentOffsetTmp = doubleVolume2Int(volumeOffset);
        } else {
            // z databaze
            currentOffsetTmp = extractCurrentOffset(aamZone);
        }

        return currentOffsetTmp;
    }

    private Integer doubleVolume2Int(Double volume) {
        double currentOffsetDoubleTmp = volume;
        // The scale is 1000 and the int cast truncates toward zero. For example, 1.2345 becomes
        // 1234 and -0.0015 becomes -1 rather than -2.
        currentOffsetDoubleTmp *= 1000;

        return (int) currentOffsetDoubleTmp;
    }

    /**
     * The method starts from the zone's current mute, so a null request keeps that value and never
     * reaches the mute-enable check.
     */
    private Boolean prepareMute(Boolean volumeControllerMute, AamZone aamZone, Boolean muteEnable) {
        Boolean muteTmp;
        // Ziskani aktualni hodnoty muteovani
        muteTmp = extractMute(aamZone);

        // predana hodnota != null
        if (volumeControllerMute != null) {
            muteTmp = extractAndValidateMute(volumeControllerMute, muteTmp, muteEnable);
        }

        return muteTmp;
    }

    private Boolean extractAndValidateMute(Boolean volumeControllerMute, Boolean muteTmp, Boolean muteEnable) {
        // The check rejects a request only when mute is explicitly disabled and the request would
        // change the state. With muteEnable false and a current value of false, requesting false
        // passes and requesting true throws. A null muteEnable allows any change.
        if ((muteEnable != null && !muteEnable)
                && ((muteTmp != null && !muteTmp.equals(volumeControllerMute)) || (muteTmp == null && volumeControllerMute != null))) {
            throw new AxisErrorException(prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_MUTE_DISABLED, HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
        return volumeControllerMute;
    }

    private Boolean getMuteEnable(int volumeControllerId) {
        // The prop is looked up by zone id through the prop DAO rather than taken from
        // aamZone.getAamProp(), and its result is dereferenced without a null check.
        AamProp aamProp = aamPropDao.loadPropByZone(volumeControllerId);
        return aamProp.getMuteenable();
    }

    @Transactional
    public void offsetVolume(String volumeControllerId, VolumeControllerChange volumeControllerChange) {
        // A body without volumeOffset does nothing. The method returns before the zone lookup, so
        // even an unknown id succeeds.
        if (volumeControllerChange.getVolumeOffset() == null)
            return;

        AamZone aamZone = aamZoneDao.getAamZone(Integer.parseInt(volumeControllerId), NetspkEAamZoneType.VOLUME);
        if (aamZone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND, HttpStatus.NOT_FOUND.value(), Integer.parseInt(volumeControllerId)));
        }

        // The change is relative. With a stored offset of 5000 and a request of -1.5, -1500 is
        // added and 3500 is written to every category, then checked against each category's range.
        Integer relativeOffset = doubleVolume2Int(volumeControllerChange.getVolumeOffset());
        Integer currentOffsetTmp = extractCurrentOffset(aamZone) + relativeOffset;

        // Categories come from a separate loadPropByZone call, not from aamZone.getAamProp() as in
        // update and toggleMute.
        List<AamPropCategory> categories = aamPropDao.loadPropByZone(Integer.parseInt(volumeControllerId)).getAamPropCategories();

        categories.forEach(aamPropCategory -> {
            aamPropCategory.setVolume(currentOffsetTmp); // changing volume

            // kontrola rozsahu volume
            validateVolume(aamPropCategory);

            aamPropCategoryDao.save(aamPropCategory);
        });
    }

    @Transactional
    public void toggleMute(String volumeControllerId) {
        AamZone aamZone = aamZoneDao.getAamZone(Integer.parseInt(volumeControllerId), NetspkEAamZoneType.VOLUME);
        if (aamZone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND, HttpStatus.NOT_FOUND.value(), Integer.parseInt(volumeControllerId)));
        }

        Boolean muteOld = extractMute(aamZone);

        // The opposite state is built with !Boolean.TRUE.equals(muteOld), so a null current mute
        // counts as unmuted and becomes true. The requested state always differs from the current
        // one, so prepareMute throws 422 on every call when mute-enable is false.
        Boolean muteEnable = getMuteEnable(Integer.parseInt(volumeControllerId));

        // nastavit opacnou hodnotu nez stavajici
        Boolean muteTmp = prepareMute(!Boolean.TRUE.equals(muteOld), aamZone, muteEnable);

        List<AamPropCategory> categories = aamZone.getAamProp().getAamPropCategories();

        categories.forEach(aamPropCategory -> {
            // Only the mute flag is written here; the categories' volumes are left as stored.
            PropCategoryUtil.setMute(muteTmp, aamPropCategory); // muting

            aamPropCategoryDao.save(aamPropCategory);
        });
    }

    //#endregion

}
