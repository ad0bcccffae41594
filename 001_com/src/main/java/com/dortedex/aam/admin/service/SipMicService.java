/*
 * Declares managing SIP microphones keyed by MAC address and their function keys, lookups of zones
 * and sources to assign to them, and converting an AamDev into a SipMicJson.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SourceShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.ZoneShortInfoJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import java.util.Collection;
import java.util.List;

/**
 * SIP microphones and their function keys.
 */
public interface SipMicService {

    List<SipMicShortJson> getSipMics();

    SipMicJson getSipMic(String mac);

    void updateSipMic(String mac, SipMicJson sipMicJson);

    void deleteSipMic(String mac);

    List<ZoneShortInfoJson> getZones(Integer sourceId);

    /**
     * Takes collections of source types and categories, a zone id and a boxed hasScheduler flag to
     * narrow the returned SourceShortJson list.
     */
    List<SourceShortJson> getSources(Collection<NetspkEAamSourceType> sourceType, Collection<NetspkEAamSourceCategory> category, Integer zoneId, Boolean hasScheduler);

    void deleteSipMicFunc(Integer sourceId, Integer zoneId);

    boolean isSipMic(Integer devId);

    /**
     * Two overloads remove a function key: one by source and zone, this one by MAC and key number.
     */
    void deleteSipMicFunc(String mac, Integer number);

    SipMicJson toSipMicJson(AamDev aamDev);
}
