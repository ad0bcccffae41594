/*
 * Maps a stored volume-control zone onto the operational API's VolumeController. It copies the
 * zone's id and name and builds target ids from the zone's binds and device sinks through the two
 * DAOs. It then reads mute, categories and offsets with VolumeControlUtils and divides the offsets
 * down into API units.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.VolumeControlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the operational API view of a volume control zone. Volumes are stored in thousandths of
 * the API unit.
 */
public class VolumeControllersUtil {

    /**
     * Divisor from stored thousandths to API units. It is a double so the current offset keeps its
     * fraction; for example, a stored -1500 becomes -1.5.
     */
    private static final double VOLUME_SCALE = 1000;

    private VolumeControllersUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The zone (loaded with its prop and categories) as a volume controller. Its targets are the
     * bound zones, then the device outputs, as target ids. Mute may be changed unless it is
     * switched off explicitly.
     */
    public static VolumeController transformToJson(AamZone zone, AamZoneBindDao aamZoneBindDao, AamZoneSinkDao aamZoneSinkDao) {
        VolumeController volumeController = new VolumeController();
        volumeController.setId(zone.getId().toString());
        volumeController.setNiceName(zone.getName());

        List<String> targets = new ArrayList<>();
        // Zone targets always come before device targets, and each group keeps the order its DAO
        // returns.
        aamZoneBindDao.listByZoneIdForTargets(zone.getId())
                .forEach(bind -> targets.add(TargetType.ZONE.getPrefix() + bind.getChildid()));
        aamZoneSinkDao.listByZoneId(zone.getId())
                .forEach(zoneSink -> targets.add(TargetType.DEVICE.getPrefix() + zoneSink.getSinkid()));
        volumeController.setTargets(targets);

        volumeController.setContentClasses(VolumeControlUtils.extractCategories(zone));
        // A null mute value counts as not muted.
        volumeController.setMuted(Boolean.TRUE.equals(VolumeControlUtils.extractMute(zone)));
        volumeController.setVolumeOffset(VolumeControlUtils.extractCurrentOffset(zone) / VOLUME_SCALE);
        // Both bounds are cast to int after the division, which truncates toward zero: a stored
        // 2500 gives 2 and -2500 gives -2.
        volumeController.setMaxPositiveVolumeOffset((int) (VolumeControlUtils.extractMaxOffset(zone) / VOLUME_SCALE));
        volumeController.setMaxNegativeVolumeOffset((int) (VolumeControlUtils.extractMinOffset(zone) / VOLUME_SCALE));
        volumeController.setAllowMute(!Boolean.FALSE.equals(VolumeControlUtils.extractMuteEnable(zone)));
        return volumeController;
    }
}
