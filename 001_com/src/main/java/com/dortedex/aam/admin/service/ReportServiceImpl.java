/*
 * Publishes a log archive download status: the status goes into a DownloadStatusJson, Jackson
 * turns that into a string, and the string becomes the properties of an UPDATED BaseEvent handed
 * to ReportNotificationProducer.processNotify.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatus;
import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatusJson;
import com.dortedex.aam.admin.notification.ReportNotificationProducer;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Hands the status to ReportNotificationProducer as an UPDATED event; nothing is sent when that
 * producer is switched off (ReportNotificationProducer.allowed=false).
 */
@Slf4j
@Service
public class ReportServiceImpl implements ReportService {

    /**
     * An ObjectProvider rather than the producer itself, so this service still starts when no
     * producer bean exists.
     */
    private final ObjectProvider<ReportNotificationProducer> reportNotificationProducer;

    /**
     * Created here with Jackson's default settings and reused for every status.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ReportServiceImpl(ObjectProvider<ReportNotificationProducer> reportNotificationProducer) {
        this.reportNotificationProducer = reportNotificationProducer;
    }

    @Override
    public void reportStatus(DownloadStatus status) {
        DownloadStatusJson statusJson = new DownloadStatusJson();
        statusJson.setStatus(status);
        // The lambda runs only when a producer can be obtained; otherwise no event is built and
        // the call returns quietly.
        reportNotificationProducer.ifAvailable(producer -> {
            try {
                BaseEvent event = new BaseEvent();
                event.setAction(WsActionType.UPDATED);
                event.setProperties(objectMapper.writeValueAsString(statusJson));
                producer.processNotify(event);
            } catch (JsonProcessingException e) {
                // A serialization failure is only logged; the caller gets no exception and no
                // event is sent.
                log.error("Cannot publish the log download status {}", status, e);
            }
        });
    }
}
