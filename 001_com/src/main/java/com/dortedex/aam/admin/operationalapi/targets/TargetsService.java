/*
 * Lists zones, sites and device sinks as Targets entries, looks up one target from a string id,
 * and switches a target's enabled flag on or off. A target id is parsed by findTarget, which
 * matches the first four characters against the TargetType prefixes and reads the rest as an
 * integer table id. getOneTargets and patchOneTargets both resolve their target through
 * findTarget. The class runs in read-only transactions except patchOneTargets, which opens a
 * writable one. The default device returned by aamDevSinkDao.getDefaultDevId is special-cased:
 * only its RTP sinks are listed or can be resolved.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.OperateExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamStreamDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class TargetsService {

    /**
     * Only physical and content zones are listed; findTarget repeats the same two-type check
     * inline, so the two places must change together.
     */
    private static final List<NetspkEAamZoneType> zoneTypes = List.of(NetspkEAamZoneType.PHYSICAL, NetspkEAamZoneType.CONTENT);

    private final AamZoneDao aamZoneDao;
    private final AamPropDao aamPropDao;
    private final AamSiteDao aamSiteDao;
    private final AamDevDao aamDevDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamStreamDao aamStreamDao;



    /**
     * Builds the list in a fixed order: zones, then sites, then sinks of non-default devices, then
     * RTP sinks of the default device. Each sink becomes its own entry with id DEVICE prefix plus
     * sink id, so a device with sinks 7 and 8 gives two entries, both named after the device.
     */
    public List<Targets> getTargets() {
        var zones = aamZoneDao.getZones(zoneTypes);
        List<Targets> targets = new ArrayList<>();
        if (!zones.isEmpty()) {
            targets.addAll(zones.stream().map(zone -> TargetsUtil.zone2Target(null, zone)).toList());
        }

        var sites = aamSiteDao.getAamSites();
        if (!sites.isEmpty()) {
            targets.addAll(sites.stream().map(site -> site2Target(null, site)).toList());
        }
        // A negative id means there is no default device, and the whole listing fails with 500
        // before any device is read, even when zones and sites were found.
        var defDevId = aamDevSinkDao.getDefaultDevId();
        if (defDevId < 0) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        var devs = aamDevDao.getDevicesAndSinksAndSources();
        if (!devs.isEmpty()) {
            // Devices with a null or empty sink list add nothing.
            targets.addAll(devs.stream()
                    .filter(dev -> dev.getDevSinks() != null && !dev.getDevSinks().isEmpty() && !defDevId.equals(dev.getId()))
                    .flatMap(dev -> dev.getDevSinks().stream()
                            .map(sink -> TargetsUtil.dev2Target(null, dev, sink, aamStreamDao)))
                    .toList());
            // the default device contributes only its RTP output streams
            targets.addAll(devs.stream()
                    .filter(dev -> dev.getDevSinks() != null && !dev.getDevSinks().isEmpty() && defDevId.equals(dev.getId()))
                    .filter(dev -> dev.getDevSinks().stream().anyMatch(sink -> sink.getType() == NetspkEAamSinkType.RTP.getCode()))
                    .flatMap(dev -> dev.getDevSinks().stream()
                            .filter(sink -> sink.getType() == NetspkEAamSinkType.RTP.getCode())
                            .map(sink -> TargetsUtil.dev2Target(null, dev, sink, aamStreamDao)))
                    .toList());
        }
        return targets;
    }

    /**
     * Allows the root zone. The device case converts using the device that findTarget attached to
     * the sink.
     */
    public Targets getOneTargets(@PathVariable @Valid String targetId) {
        Target t = findTarget(targetId);
        switch (t.getType()) {
            case ZONE:
                return TargetsUtil.zone2Target(null, t.getZone());
            case SITE:
                return site2Target(null, t.getSite());
            case DEVICE:
                return TargetsUtil.dev2Target(null, t.getSink().getAamDev(), t.getSink(), aamStreamDao);
        }

        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND, HttpStatus.NOT_FOUND.value(), targetId));
    }

    @Transactional
    public void patchOneTargets(@PathVariable @Valid String targetId, @RequestBody @Valid TargetsModify modify) {
        // Passing false makes an attempt to patch the root zone fail with 400 instead of changing
        // it.
        Target t = findTarget(targetId, false);

        switch (t.getType()) {
            case ZONE -> patchProp(targetId, t.getZone().getAamProp(), modify, t.getType());
            case SITE -> patchProp(targetId, t.getSite().getAamProp(), modify, t.getType());
            case DEVICE -> {
                // An RTP sink keeps its own enable flag in a DEV_SINK AamProp row, which is
                // created on the first patch. Any other sink switches the whole device, so every
                // non-RTP sink of that device then lists the new value.
                if (t.getSink().getType() == NetspkEAamSinkType.RTP.getCode()) {
                    AamProp aamProp = null;
                    // A not-found error from the lookup is swallowed so that a new prop row can be
                    // built below. Any other error, or one without a response or message key, is
                    // rethrown.
                    try {
                        aamProp = aamPropDao.loadByObjectIdAndObjectType(t.getSink().getId(), NetspkEAamPropType.DEV_SINK.getCode());
                    } catch (AxisErrorException aee) {
                        if (aee.getAxisErrorResponse() == null
                                || aee.getAxisErrorResponse().getError() == null
                                || !GeneralExceptionCodes.INSTANCE_NOT_FOUND.getKey().equals(aee.getAxisErrorResponse().getError().getMessageKey())) {
                            throw aee;
                        }
                    }
                    // Covers both the swallowed not-found case and a lookup that returns null.
                    if (aamProp == null) {
                        aamProp = new AamProp();
                        aamProp.setObjectid(t.getSink().getId());
                        aamProp.setObjecttype(NetspkEAamPropType.DEV_SINK.getCode());
                    }
                    aamProp.setEnable(
                            modify.isEnabled() ?
                                    NetspkEAamDefaultBool.TRUE.getCode() :
                                    NetspkEAamDefaultBool.FALSE.getCode());
                    aamPropDao.saveAamProp(aamProp);
                } else {
                    t.getSink().getAamDev().setEnable(modify.isEnabled());
                    aamDevDao.updateDevice(t.getSink().getAamDev());
                }
            }
            default ->
               throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND, HttpStatus.NOT_FOUND.value(), targetId));
        }
    }

    /**
     * The one-argument form allows the root zone and is used for reads.
     */
    public Target findTarget(String targetId) {
        return this.findTarget(targetId, true);
    }

    /**
     * Each failure below becomes 404 TARGET_NOT_FOUND, apart from the root-zone patch (400) and a
     * missing default device.
     */
    public Target findTarget(String targetId, boolean allowRootZone) {
        // Ids shorter than five characters can't hold a four-character prefix plus at least one id
        // character.
        if (targetId.length() < 5) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND, HttpStatus.NOT_FOUND.value(), targetId));
        }
        String prefix = targetId.substring(0, 4);
        TargetType type = null;
        // Linear scan over the enum; the first prefix equal to the four characters wins.
        for (TargetType val : TargetType.values()) {
            if (val.getPrefix().equals(prefix)) {
                type = val;
                break;
            }
        }
        if (type == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND, HttpStatus.NOT_FOUND.value(), targetId));
        }
        int tableId;
        try {
            // parseInt also accepts a sign, so prefix plus "-3" parses to -3, while prefix plus
            // "12x" or a value beyond int range becomes 404.
            tableId = Integer.parseInt(targetId.substring(4));
        } catch (Exception e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND, HttpStatus.NOT_FOUND.value(), targetId));
        }
        Target target = new Target();
        target.setType(type);
        target.setTableId(tableId);
        switch (type) {
            case ZONE:
                AamZone zone = aamZoneDao.getAamZoneWithChildren(tableId);
                // A missing zone, or one of another type, falls through to not found. The root
                // zone is only fetched when the root zone is disallowed.
                if (zone != null && (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL || zone.getTypeEnum() == NetspkEAamZoneType.CONTENT)) {
                    if (!allowRootZone && zone.getId().equals(aamZoneDao.getRootZone().getId())) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_ROOT_ZONE_PATCH, HttpStatus.BAD_REQUEST.value(), targetId));
                    }
                    target.setZone(zone);
                    return target;
                }
                break;
            case SITE:
                AamSite site = aamSiteDao.getAamSiteWithProp(tableId);
                if (site != null) {
                    target.setSite(site);
                    return target;
                }
                break;
            case DEVICE:
                var defDevId = aamDevSinkDao.getDefaultDevId();
                if (defDevId < 0) {
                    // Here a missing default device is reported as 404, whereas getTargets reports
                    // it as 500.
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND, HttpStatus.NOT_FOUND.value()));
                }
                var sink = aamDevSinkDao.getAamDevSinkWithDev(tableId);
                // Attaches the device loaded with all its sinks and sources, which dev2Target and
                // its status calculation then read.
                var aamDev = aamDevDao.getDeviceAndSinksAndSources(sink.getDevid());
                sink.setAamDev(aamDev);
                // sinks of the default device are only addressable when they are RTP streams
                if (sink.getAamDev() != null && (!defDevId.equals(sink.getAamDev().getId()) || sink.getType() == NetspkEAamSinkType.RTP.getCode())) {
                    target.setSink(sink);
                    return target;
                }
                break;
            default:
                break;
        }
        // Shared exit for a missing entity, the wrong zone type, a default-device sink that isn't
        // RTP, and the remaining types such as DEVICE_SOURCE.
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NOT_FOUND, HttpStatus.NOT_FOUND.value(), targetId));
    }

    /**
     * Enabled is set only to true, when the prop's enable is non-zero; otherwise it keeps whatever
     * the Targets instance already holds. Each site lists the root zone as its only child, and the
     * root zone is queried once per converted site.
     */
    Targets site2Target(Targets target, AamSite site) {
        if (target == null) {
            target = new Targets();
        }
        target.setId(TargetType.SITE.getPrefix() + site.getId());
        target.setNiceName(site.getName());
        target.setType("site");
        if (site.getAamProp() != null && site.getAamProp().getEnable() != null && site.getAamProp().getEnable() != 0) {
            target.setEnabled(true);
        }
        var aamZone = aamZoneDao.getRootZone();
            target.setChildren(List.of(TargetType.ZONE.getPrefix() + aamZone.getId()));

        return target;
    }

    /**
     * Enabling a zone stores DEFAULT rather than TRUE. Enabling a site stores TRUE, and disabling
     * either stores FALSE. A zone or site without a prop row fails with 500 NO_PROPERTY.
     */
    void patchProp(String targetId, AamProp prop, TargetsModify modify, TargetType type) {
        if (prop == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_TARGET_NO_PROPERTY, HttpStatus.INTERNAL_SERVER_ERROR.value(), targetId));
        } else {
            if(modify.isEnabled() && type.equals(TargetType.ZONE)) {
                prop.setEnableEnum(NetspkEAamDefaultBool.DEFAULT);
            } else {
                prop.setEnableEnum(
                        modify.isEnabled() ?
                                NetspkEAamDefaultBool.TRUE :
                                NetspkEAamDefaultBool.FALSE);
            }
            aamPropDao.saveAamProp(prop);
        }
    }
}
