/*
 * Builds a network diagnostic view from per-device screening statistics and the latest screening
 * history record, queues commands to start and stop screening, and renders the device list as a
 * comma-separated report. getNetDiagnostics reads devices with their stats and converts them
 * through toJson. It then adds running state, times, multicast group and result status from the
 * latest history, and falls back to the configured multicast range start when there is no history.
 * startScan and stopScan only insert maintenance rows aimed at the private leader site and return
 * without waiting for the scan. download reuses getNetDiagnostics, turns its device list into rows
 * through toLines and toCsvLine, writes them to a temporary file and returns its bytes, with
 * downloadLock letting one report build at a time.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.MCastRangeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.multicastcheck.DeviceDiagnosticJson;
import com.dortedex.aam.admin.apiweb.v1.controller.multicastcheck.NetworkDiagnosticJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.ZoneShortInfoJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevScreeningHistory;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevScreeningHistoryDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevScreeningStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamHistoryStatus;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDevScreeningStatusConverter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Service for manipulating network diagnostics.
 */
@Service
@Slf4j
public class MulticastCheckServiceImpl implements MulticastCheckService {

    private final AamDevScreeningHistoryDao aamDevScreeningHistoryDao;
    private final AamMaintenanceDao aamMaintenanceDao;
    private final AamSiteDao aamSiteDao;
    private final AamDevDao aamDevDao;
    /**
     * Shared by every call to download on this singleton service; it is taken with tryLock, so a
     * second concurrent download is rejected at once instead of queued.
     */
    private final Lock downloadLock = new ReentrantLock();
    private final GlobalSettingsIFService globalSettingsIFService;

    /**
     * Constructor with autowire
     *
     */
    public MulticastCheckServiceImpl(final AamDevScreeningHistoryDao aamDevScreeningHistoryDao,
            final AamMaintenanceDao aamMaintenanceDao, final AamSiteDao aamSiteDao, final AamDevDao aamDevDao,
            final GlobalSettingsIFService globalSettingsIFService) {
        this.aamDevScreeningHistoryDao = aamDevScreeningHistoryDao;
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.aamSiteDao = aamSiteDao;
        this.aamDevDao = aamDevDao;
        this.globalSettingsIFService = globalSettingsIFService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NetworkDiagnosticJson getNetDiagnostics() {

        final List<DeviceDiagnosticJson> deviceDiagnosticJsons = new ArrayList<>();
        final List<AamDev> aamDevs = aamDevDao.getDevicesWithScreenStat();

        // Fills deviceDiagnosticJsons in place, keeping the order the DAO returned the devices in.
        toJson(aamDevs, deviceDiagnosticJsons);

        final NetworkDiagnosticJson networkDiagnosticJson = new NetworkDiagnosticJson();
        networkDiagnosticJson.setDeviceDiagnostics(deviceDiagnosticJsons);

        final Optional<AamDevScreeningHistory> aamDevScreeningHistoryOpt = aamDevScreeningHistoryDao.getLatest();
        if (aamDevScreeningHistoryOpt.isPresent()) {
            final AamDevScreeningHistory aamDevScreeningHistory = aamDevScreeningHistoryOpt.get();
            // Only a BEGIN status counts as a running scan, and the planned end is start plus
            // duration in seconds, e.g. start 10:00:00 with duration 300 gives 10:05:00; any other
            // status is treated as finished and the record time becomes the end time.
            if (aamDevScreeningHistory.getStatus().intValue() == NetspkEAamHistoryStatus.BEGIN.getCode()) {
                networkDiagnosticJson.setRunning(true);
                networkDiagnosticJson.setStartTime(aamDevScreeningHistory.getTime());
                networkDiagnosticJson.setPlannedEndTime(aamDevScreeningHistory.getTime()
                        .plusSeconds(aamDevScreeningHistory.getDuration().intValue()));
            } else {
                networkDiagnosticJson.setRunning(false);
                networkDiagnosticJson.setEndTime(aamDevScreeningHistory.getTime());
            }
            // Multicast group and result status come from the latest record whether the scan is
            // running or finished.
            networkDiagnosticJson.setMulticastGroup(aamDevScreeningHistory.getMcastgroup());
            networkDiagnosticJson.setResultStatus(AamResultStatusUtil
                    .getResultStatus(aamDevScreeningHistory.getResult_type(), aamDevScreeningHistory.getResult_id()));
        } else {
            // With no history at all the multicast group shown is the start address of the
            // configured range, and no times or result status are set.
            MCastRangeJson mCastRangeJson = globalSettingsIFService.getMCastRange();
            networkDiagnosticJson.setMulticastGroup(mCastRangeJson.getStartIPAddress());
            networkDiagnosticJson.setRunning(false);
        }

        return networkDiagnosticJson;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startScan(final int duration) {
        final AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.START_DEV_SCREENING.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(true);
        // The command row carries the private leader site id in int1 and the requested duration in
        // seconds in int2; the duration is stored as given with no range check here.
        aamMaintenance.setInt1(aamSiteDao.getPrivateLeaderSite().getId());
        aamMaintenance.setInt2(duration);
        aamMaintenanceDao.create(aamMaintenance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopScan() {
        final AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.STOP_DEV_SCREENING.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(true);
        // Same command shape as startScan but with no duration, since stopping needs only the
        // site.
        aamMaintenance.setInt1(aamSiteDao.getPrivateLeaderSite().getId());
        aamMaintenanceDao.create(aamMaintenance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] download() throws IOException {
        // tryLock returns immediately; if another download holds the lock, the caller gets the
        // PROCESSING error rather than blocking.
        if (downloadLock.tryLock()) {
            try {
                final NetworkDiagnosticJson networkDiagnosticJson = this.getNetDiagnostics();
                final List<DeviceDiagnosticJson> devices = networkDiagnosticJson.getDeviceDiagnostics();
                final List<String[]> dataLines = toLines(devices);
                final File csvFile = File.createTempFile("network_report", "");
                try (PrintWriter pw = new PrintWriter(csvFile)) {
                    dataLines.stream().map(this::toCsvLine).forEach(pw::println);
                } catch (final IOException ex) {
                    throw new AxisErrorException(
                            ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_NETWORK_REPORT_ERROR,
                                    HttpStatus.INTERNAL_SERVER_ERROR.value()));
                }
                try {
                    // The bytes are read before the delete in finally runs, so the temporary file
                    // is removed even when reading fails; an IOException from the delete itself
                    // leaves the method.
                    return Files.readAllBytes(csvFile.toPath());
                } finally {
                    Files.delete(csvFile.toPath());
                }
            } finally {
                // Unlocking in finally keeps a failed report from blocking all later downloads.
                downloadLock.unlock();
            }
        } else {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_NETWORK_REPORT_PROCESSING,
                            HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
    }

    /**
     * Returns a header row followed by one row per device in list order; a missing zone or null
     * counter becomes an empty cell, while multicast status is read unconditionally because toJson
     * always sets it.
     */
    private List<String[]> toLines(final List<DeviceDiagnosticJson> devices) {

        final List<String[]> dataLines = new ArrayList<>();

        // header name of columns in csv for network report
        dataLines.add(new String[] { "Device", "Zone", "Multicast", "Received packets", "Lost packets", "Resync", "Error",
                "Delay [ms]" });

        for (final DeviceDiagnosticJson device : devices) {
            final List<String> line = new ArrayList<>();
            line.add(device.getDeviceName());
            line.add(device.getPhysicalZone() != null ? device.getPhysicalZone().getName() : "");
            line.add(device.getMulticastStatus().toString());
            line.add(device.getReceivedPackets() != null ? device.getReceivedPackets().toString() : "");
            line.add(device.getLostPackets() != null ? device.getLostPackets().toString() : "");
            line.add(device.getResync() != null ? device.getResync().toString() : "");
            line.add(device.getError() != null ? device.getError().toString() : "");
            line.add(device.getDelay() != null ? device.getDelay().toString() : "");
            dataLines.add(line.toArray(String[]::new));
        }

        return dataLines;
    }

    /**
     * Joins cells with a comma exactly as given, e.g. {"A", "", "3"} becomes A,,3.
     */
    private String toCsvLine(final String[] data) {
        return String.join(",", data);
    }

    private void toJson(final List<AamDev> aamDevs, final List<DeviceDiagnosticJson> deviceDiagnosticJsons) {
        aamDevs.forEach(aamDev -> {
            final DeviceDiagnosticJson deviceDiagnosticJson = new DeviceDiagnosticJson();
            deviceDiagnosticJson.setDeviceName(aamDev.getName());
            if (aamDev.getAamDisDev() != null) {
                deviceDiagnosticJson.setProductName(aamDev.getAamDisDev().getProductname());
            }
            deviceDiagnosticJson.setMac(aamDev.getStringid());

            // Only the first device sink and its first zone sink are used for the zone;
            // List.getFirst throws on an empty list, so each device is expected to have at least
            // one sink.
            final List<AamZoneSink> aamZoneSinks = ((AamDevSink) aamDev.getDevSinks().getFirst()).getAamZoneSinks();
            if (aamZoneSinks != null && !aamZoneSinks.isEmpty()) {
                final ZoneShortInfoJson zoneShortInfoJson = new ZoneShortInfoJson();
                zoneShortInfoJson.setId(aamZoneSinks.getFirst().getAamZone().getId());
                zoneShortInfoJson.setName(aamZoneSinks.getFirst().getAamZone().getName());
                deviceDiagnosticJson.setPhysicalZone(zoneShortInfoJson);
            }
            // A device without screening stats is reported as OK with null counters, which toLines
            // then writes as empty cells.
            if (aamDev.getAamDevScreeningStat() != null) {
                deviceDiagnosticJson.setMulticastStatus(
                        new NetspkEAamDevScreeningStatusConverter().convertToEntityAttribute(aamDev.getAamDevScreeningStat().getStatus()));
                deviceDiagnosticJson.setReceivedPackets(aamDev.getAamDevScreeningStat().getProcess());
                deviceDiagnosticJson.setLostPackets(aamDev.getAamDevScreeningStat().getLost());
                deviceDiagnosticJson.setResync(aamDev.getAamDevScreeningStat().getResync());
                deviceDiagnosticJson.setError(aamDev.getAamDevScreeningStat().getError());
                deviceDiagnosticJson.setDelay(aamDev.getAamDevScreeningStat().getDelay());
            } else {
                deviceDiagnosticJson.setMulticastStatus(NetspkEAamDevScreeningStatus.OK);
            }

            deviceDiagnosticJsons.add(deviceDiagnosticJson);
        });
    }

}
