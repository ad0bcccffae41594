/*
 * Lists media hardware endpoints and links them to zones or unlinks them. Both zone operations
 * first resolve the endpoint's monitor sink ids from its bind rows, failing with 404 when there
 * are none. They then add or delete one aam_zone_sink row per sink. They run in a transaction and
 * are retried on SaveException, with the attempt count and delay taken from configuration, and
 * assignment skips links that already exist.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.MediaHwJson;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointBindDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.MediaEHwEndpointBindType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A media hardware endpoint plays into zones through its monitor sinks: the aam_dev_sink rows
 * bound to it with bind type AAM_DEV_SINK. Assigning the endpoint to a zone links those sinks to
 * the zone (aam_zone_sink).
 */
@Slf4j
@Service
public class MediaHwServiceImpl implements MediaHwService {

    private final MediaHwEndpointDao mediaHwEndpointDao;
    private final MediaHwEndpointBindDao mediaHwEndpointBindDao;
    private final AamZoneSinkDao aamZoneSinkDao;

    public MediaHwServiceImpl(MediaHwEndpointDao mediaHwEndpointDao, MediaHwEndpointBindDao mediaHwEndpointBindDao,
                              AamZoneSinkDao aamZoneSinkDao) {
        this.mediaHwEndpointDao = mediaHwEndpointDao;
        this.mediaHwEndpointBindDao = mediaHwEndpointBindDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
    }

    /**
     * Endpoints of nodes known to the instance table.
     */
    @Override
    public List<MediaHwJson> getMediaHws() {
        return mediaHwEndpointDao.getAllMedias().stream().map(this::toJson).toList();
    }

    /**
     * Links every monitor sink of the endpoint that is not yet in the zone. An endpoint without a
     * monitor sink answers 404.
     */
    @Override
    @Transactional
    @Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void assignToZone(Integer zoneId, Integer hwId) {
        // Checking each sink's zone links first makes repeated calls harmless: with sinks 7 and 9,
        // where 7 is already in zone 3, only the link of 9 to zone 3 is saved.
        for (Integer sinkId : monitorSinkIds(hwId)) {
            boolean assigned = aamZoneSinkDao.listBySinkId(sinkId).stream()
                    .anyMatch(zoneSink -> Objects.equals(zoneSink.getZoneid(), zoneId));
            if (!assigned) {
                AamZoneSink zoneSink = new AamZoneSink();
                zoneSink.setZoneid(zoneId);
                zoneSink.setSinkid(sinkId);
                aamZoneSinkDao.save(zoneSink);
                log.info("Monitor sink {} of media hw {} assigned to zone {}", sinkId, hwId, zoneId);
            }
        }
    }

    @Override
    @Transactional
    @Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void unassignFromZone(Integer zoneId, Integer hwId) {
        for (Integer sinkId : monitorSinkIds(hwId)) {
            // Unlike assignToZone, no existence check comes before the delete, and each sink is
            // logged as unassigned whatever the delete found.
            aamZoneSinkDao.deleteBySinkZone(sinkId, zoneId);
            log.info("Monitor sink {} of media hw {} unassigned from zone {}", sinkId, hwId, zoneId);
        }
    }

    private List<Integer> monitorSinkIds(Integer hwId) {
        // Several bind rows can point at the same sink, so each sink id is kept only once, and
        // each sink is linked, unlinked and logged once.
        List<Integer> sinkIds = mediaHwEndpointBindDao.getBindsForHwAndType(hwId, MediaEHwEndpointBindType.AAM_DEV_SINK).stream()
                .map(MediaHwEndpointBind::getObjectid)
                .distinct()
                .toList();
        // An empty list means the endpoint has no monitor sink or does not exist. Either way the
        // zone call fails with 404, naming MEDIA_HW_MONITOR_SINK and the hw id, before any zone
        // row changes.
        if (sinkIds.isEmpty()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.OBJECT_DOES_NOT_EXISTS,
                    HttpStatus.NOT_FOUND.value(), "MEDIA_HW_MONITOR_SINK", hwId));
        }
        return sinkIds;
    }

    private MediaHwJson toJson(MediaHwEndpoint endpoint) {
        MediaHwJson json = new MediaHwJson();
        json.setId(endpoint.getId());
        json.setNodeId(endpoint.getNodeid());
        json.setName(endpoint.getName());
        // The node name comes from the endpoint's instance record and stays null when that record
        // is absent.
        json.setNodeName(endpoint.getInstance() != null ? endpoint.getInstance().getName() : null);
        return json;
    }
}
