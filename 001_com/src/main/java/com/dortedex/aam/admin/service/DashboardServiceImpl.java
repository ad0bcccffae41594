/*
 * Builds the admin dashboard from several DAOs and services. getHints derives setup hints: whether
 * there is a non-root physical zone, whether there is a non-root content zone, whether a node
 * streams on the wildcard address, whether any zone sinks exist, and whether any music source
 * exists. getData gathers the site's enable and mute state, the mute flags for the music,
 * announcement and paging volumes, and the device counts. It also gathers an invalid-interface
 * flag, update readiness, the latest multicast screening run and a count of minor device errors.
 * Neither method keeps state between calls; each call queries its collaborators again, so results
 * reflect their state at call time.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DashboardDataJson;
import com.dortedex.aam.admin.api.json.DashboardHintJson;
import com.dortedex.aam.admin.api.json.DashboardVolumesData;
import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NodeInfoJson;
import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamDevScreeningHistory;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AutoUpdates;
import com.dortedex.aam.admin.enums.DeviceCapability;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevScreeningHistoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.AutoUpdateDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;

import cz.nn.admin.dao.net.NetInterfaceAddrDao;
import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.netspeaker.common.gen.enums.AutoUpdateEStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamHistoryStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DashboardServiceImpl implements DashboardService {

    /**
     * The IPv4 wildcard address. getHints looks up the interface-address row with this IP to
     * detect a node whose streaming assignment is not bound to a concrete interface.
     */
    private static final String ANY_IP = "0.0.0.0";
    /**
     * Devices in any of these statuses are skipped when getData counts minor errors, so only
     * reachable devices with supported firmware, type and transport are checked.
     */
    private static final List<NetspkEAamStatus> OFFLINE_AND_MAJOR_ERROR_STATUSES = List.of(
            NetspkEAamStatus.OFFLINE,
            NetspkEAamStatus.UNSUPPORTED_HOST_FW,
            NetspkEAamStatus.UNSUPPORTED_DEV_TYPE,
            NetspkEAamStatus.UNSUPPORTED_TRANSPORT);

    /**
     * Gain threshold in dB, compared strictly: a sink at -51 counts as a minor error, while a sink
     * at -50 does not.
     */
    private static final Integer LOW_OUTPUT_GAIN = -50;

    private final AamZoneDao aamZoneDao;
    private final AamSiteDao aamSiteDao;
    private final LicenseService licenseService;
    private final AutoUpdateDao autoUpdateDao;
    private final AamDevDao aamDevDao;
    private final SiteService siteService;
    private final GlobalSettingsIFService globalSettingsIFService;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final NetInterfaceAddrDao netInterfaceAddrDao;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamDevSourceInputDao aamDevSourceInputDao;
    private final AamDevScreeningHistoryDao aamDevScreeningHistoryDao;
    private final DeviceService deviceService;

    public DashboardServiceImpl(AamZoneDao aamZoneDao, AamSiteDao aamSiteDao, LicenseService licenseService,
                                AutoUpdateDao autoUpdateDao, AamDevDao aamDevDao, SiteService siteService,
                                GlobalSettingsIFService globalSettingsIFService, AamZoneSinkDao aamZoneSinkDao,
                                AamDevSourceDao aamDevSourceDao, NetInterfaceAddrDao netInterfaceAddrDao,
                                NetInterfaceAddrTypeDao netInterfaceAddrTypeDao, AamCategoryDao aamCategoryDao,
                                AamDevSourceInputDao aamDevSourceInputDao,
                                AamDevScreeningHistoryDao aamDevScreeningHistoryDao,
                                DeviceService deviceService) {
        this.aamZoneDao = aamZoneDao;
        this.aamSiteDao = aamSiteDao;
        this.licenseService = licenseService;
        this.autoUpdateDao = autoUpdateDao;
        this.aamDevDao = aamDevDao;
        this.siteService = siteService;
        this.globalSettingsIFService = globalSettingsIFService;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.netInterfaceAddrDao = netInterfaceAddrDao;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamDevSourceInputDao = aamDevSourceInputDao;
        this.aamDevScreeningHistoryDao = aamDevScreeningHistoryDao;
        this.deviceService = deviceService;
    }

    @Override
    public DashboardHintJson getHints() {
        DashboardHintJson dashboardHintJson = new DashboardHintJson();
        // The root zone is left out of both zone checks, so its own type never satisfies the
        // physical or content hint.
        int rootZoneId = aamZoneDao.getRootZone().getId();

        // True when no non-root zone is PHYSICAL. getAll is queried again for the CONTENT check
        // below.
        dashboardHintJson.setNoPhysicalZonesCreated(aamZoneDao.getAll().stream()
                .filter(aamZone -> aamZone.getId() != rootZoneId)
                .noneMatch(aamZone -> aamZone.getTypeEnum().equals(NetspkEAamZoneType.PHYSICAL)));

        dashboardHintJson.setNoContentZoneCreated(aamZoneDao.getAll().stream()
                .filter(aamZone -> aamZone.getId() != rootZoneId)
                .noneMatch(aamZone -> aamZone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT)));

        List<NodeInfoJson> networkNodes = globalSettingsIFService.getNodes();
        int anyInterfaceId = netInterfaceAddrDao.getNetInterfaceAddrByIp(ANY_IP).getId();
        int streamInterfaceId = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.STREAMING).getId();
        // True when any node has an assignment that pairs the wildcard address with the streaming
        // type, meaning streaming has no specific interface selected.
        dashboardHintJson.setNoNetworkInterfaceSelected(networkNodes.stream()
                .anyMatch(node -> node.getNetInterfaceAddrList().stream()
                        .anyMatch(addrAssign -> addrAssign.getNetInterfaceAddrId() == anyInterfaceId
                                && addrAssign.getNetInterfaceAddrTypeId() == streamInterfaceId)));

        // True only when there are no zone-sink rows at all.
        dashboardHintJson.setNoAssignedDevices(aamZoneSinkDao.listAll().isEmpty());

        int musicCategoryId = aamCategoryDao.getByType(NetspkEAamSourceCategory.MUSIC.getCode()).getId();
        // True only when both lists are empty: there is no INPUT source whose input record has
        // bridge set, and there is no enabled non-INPUT source in the music category. For example,
        // one disabled music stream and no bridged inputs gives true, while a single bridged input
        // gives false. The bridged-input check does not look at category or enable flag.
        dashboardHintJson.setNoMusicSourcesCreated(aamDevSourceDao.findSourceByType(NetspkEAamSourceType.INPUT.getCode())
                .stream()
                .filter(aamDevSource -> aamDevSourceInputDao.getAamDevSourceInput(aamDevSource.getPropid()).getBridge())
                .toList()
                .isEmpty() && aamDevSourceDao.findSourceByCategoryId(musicCategoryId)
                .stream()
                .filter(aamDevSource -> aamDevSource.getType() != NetspkEAamSourceType.INPUT.getCode())
                .filter(AamDevSourceBase::getEnable)
                .toList()
                .isEmpty()
        );

        return dashboardHintJson;
    }

    @Override
    public DashboardDataJson getData() {
        DashboardDataJson data = new DashboardDataJson();

        // Only the first site returned is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        AamSite aamSite = aamSiteDao.getAamSites().get(0);
        // getBooleanValue turns only FALSE into false, so any other enum value reads as enabled or
        // muted.
        data.setSiteEnabled(getBooleanValue(aamSite.getAamProp().getEnableEnum()));
        data.setSiteMuted(getBooleanValue(aamSite.getAamProp().getMuteEnum()));

        SiteVolumesJson siteVolumesJson = siteService.listVolumes(aamSite.getId());
        // The constructor arguments are the mute flags in the order music, announcement, paging.
        // Each of the three categories must be present in the volumes map, because its entry is
        // dereferenced directly.
        data.setVolumesData(new DashboardVolumesData(
                getBooleanValue(siteVolumesJson.getVolumes().get(NetspkEAamSourceCategory.MUSIC).getMuted()),
                getBooleanValue(siteVolumesJson.getVolumes().get(NetspkEAamSourceCategory.ANNOUNCEMENT).getMuted()),
                getBooleanValue(siteVolumesJson.getVolumes().get(NetspkEAamSourceCategory.PAGING).getMuted())
        ));

        // This object is mutated again further down to set the minor error count, so it must not
        // be null.
        data.setDevicesData(aamDevDao.getDashboardDevicesData());

        data.setInvalidInterface(isInvalidNetworkSelected());

        AutoUpdates autoUpdates = autoUpdateDao.getAutoUpdate();
        // A missing auto-update row means no update is ready.
        data.setUpdateReady(autoUpdates != null && autoUpdates.getStatusEnum().equals(AutoUpdateEStatus.UPDATE_READY));

        Optional<AamDevScreeningHistory> aamDevScreeningHistoryOpt = aamDevScreeningHistoryDao.getLatest();
        if (aamDevScreeningHistoryOpt.isPresent()) {
            AamDevScreeningHistory aamDevScreeningHistory = aamDevScreeningHistoryOpt.get();
            // BEGIN means the run is still in progress. The planned end is the start time plus the
            // duration in seconds, so a start at 10:00:00 with a duration of 300 gives 10:05:00.
            if (aamDevScreeningHistory.getStatus() == NetspkEAamHistoryStatus.BEGIN.getCode()) {
                data.setMulticastCheckerRunning(true);
                data.setPlannedEndTime(aamDevScreeningHistory.getTime()
                        .plusSeconds(aamDevScreeningHistory.getDuration()));
            } else {
                // For any other status the run is finished, and the record's time is reported as
                // its end time.
                data.setMulticastCheckerRunning(false);
                data.setEndTime(aamDevScreeningHistory.getTime());
            }
            // The result status is set in both branches, including while the run is still going.
            data.setMulticastCheckerResultStatus(AamResultStatusUtil.getResultStatus(aamDevScreeningHistory.getResult_type(),
                    aamDevScreeningHistory.getResult_id()));
        } else {
            // With no screening history, only the running flag is set; times and result status
            // stay unset.
            data.setMulticastCheckerRunning(false);
        }

        // Devices that are reachable but have a very low output gain or failed the multicast check
        AtomicInteger minorErrorCount = new AtomicInteger();
        // Fetches every device on a single page of size Integer.MAX_VALUE, with the remaining
        // filters null or false. An AtomicInteger holds the count because the lambda cannot assign
        // a local int.
        deviceService.getDevices(PageRequest.of(0, Integer.MAX_VALUE), null, null, false, null)
                .stream()
                .filter(deviceJson -> !OFFLINE_AND_MAJOR_ERROR_STATUSES.contains(deviceJson.getStatus()))
                .forEach(deviceJson -> {
                    // A device is counted at most once, even when both conditions hold. It counts
                    // when it is AUDIO-capable and has a sink below the threshold, ignoring sinks
                    // with a null gain; sinks at -60 and -10 therefore count. It also counts when
                    // multicastSuccess is explicitly false; null does not count.
                    if ((deviceJson.getCapabilities().contains(DeviceCapability.AUDIO)
                            && deviceJson.getSinks().stream().anyMatch(sink ->
                                sink.getOutputGainDB() != null && sink.getOutputGainDB() < LOW_OUTPUT_GAIN))
                        || Boolean.FALSE.equals(deviceJson.getMulticastSuccess())) {
                        minorErrorCount.getAndIncrement();
                    }
                });

        data.getDevicesData().setMinorErrorCount(minorErrorCount.get());

        return data;
    }

    /**
     * True when an address reported as invalid by getNetInterfaceAddrs(null) is assigned to at
     * least one node. Invalid addresses that are not assigned to any node do not set the flag. Ids
     * are compared with equals.
     */
    private boolean isInvalidNetworkSelected() {
        List<NodeInfoJson> networkNodes = globalSettingsIFService.getNodes();
        List<NetInterfaceAddrJson> networkAddrs = globalSettingsIFService.getNetInterfaceAddrs(null);

        List<NetInterfaceAddrJson> invalidNetworks = networkAddrs.stream()
                .filter(netInterfaceAddrJson -> !netInterfaceAddrJson.isValid())
                .toList();

        return invalidNetworks.stream()
                .anyMatch(invalidNetwork -> networkNodes.stream()
                        .anyMatch(node -> node.getNetInterfaceAddrList().stream()
                                .anyMatch(addrAssign -> addrAssign.getNetInterfaceAddrId()
                                        .equals(invalidNetwork.getNetInterfaceAddrId()))));
    }

    /**
     * Only FALSE maps to false; any other constant, and null, map to true.
     */
    private boolean getBooleanValue(NetspkEAamDefaultBool defaultBool) {
        return defaultBool != NetspkEAamDefaultBool.FALSE;
    }
}
