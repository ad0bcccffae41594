/*
 * Manages audio sources of several types (RTP streams, playlists, network streams, hardware
 * endpoints, one-way and two-way paging, and device inputs) for the admin API. Each source is an
 * AamDevSource row whose propid points at a type-specific record, except hardware endpoints, whose
 * binds are keyed by the source id itself. Reads build a common SourceJson through
 * SourceUtil.transformSourceJoined and then attach the section for the stored type. Writes
 * validate the JSON, map it onto entities with the BiConsumer mappers below, save records in the
 * order their ids require, and finally resync zone assignments, whose priorities come from
 * SourcePriorityGroupService. Playlist items are kept in order by a sequence number, which add and
 * reorder calls renumber.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamAudioProfileJson;
import com.dortedex.aam.admin.api.json.BridgeJson;
import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.api.json.HwEndpointJson;
import com.dortedex.aam.admin.api.json.MediaHwBindJson;
import com.dortedex.aam.admin.api.json.NetSourceJson;
import com.dortedex.aam.admin.api.json.PlaylistItemBitJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistItemPackJson;
import com.dortedex.aam.admin.api.json.PlaylistJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceTypeRtpJson;
import com.dortedex.aam.admin.api.json.SourceZoneJson;
import com.dortedex.aam.admin.api.json.SourceZonePriorityJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;
import com.dortedex.aam.admin.db.model.base.AamPlaylistItemBase;
import com.dortedex.aam.admin.db.model.base.AamPropBase;
import com.dortedex.aam.admin.db.model.base.AamPropSourceBase;
import com.dortedex.aam.admin.db.model.base.DbItfSchedulersBase;
import com.dortedex.aam.admin.db.model.sub.AamAudioProfile;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpoint;
import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.enums.AamPrePostOption;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.mapper.ZoneSourceGlobMapper;
import com.dortedex.aam.admin.orm.dao.AamAudioProfileDao;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnBindDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao.SourceZonePriorityRaw;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourcePtDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointBindDao;
import com.dortedex.aam.admin.orm.dao.MediaHwEndpointDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;
import com.dortedex.aam.admin.service.dto.PriorityComputationResult;
import com.dortedex.aam.admin.service.telephony.CctUserService;
import com.dortedex.aam.admin.service.telephony.SipIntermediateService;
import com.dortedex.aam.admin.util.CollUtil;
import com.dortedex.aam.admin.util.DirtyFieldsUtil;
import com.dortedex.aam.admin.util.ObjectFilter;
import com.dortedex.aam.admin.util.ObjectFilterFactory;
import com.dortedex.aam.admin.util.PortUtil;
import com.dortedex.aam.admin.util.SourceUtil;
import com.dortedex.aam.admin.util.visualprofile.TextSourceUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.validation.Validator;
import cz.nn.netspeaker.common.gen.enums.MediaEHwEndpointBindType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.JsonMergePatch;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ResponseStatusException;

import static com.dortedex.aam.admin.api.json.SourcePriorityGroup.priorityGroup;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;

@Service
@Transactional(readOnly = true)
@Slf4j
public class SourceServiceImpl implements SourceService {

    /**
     * Inclusive gain bounds. setGain rejects anything outside them, for example 99001 fails with
     * "Gain too high" and -99001 with "Gain too low", and getGain reports them to clients as the
     * allowed range.
     */
    private static final int MAX_GAIN = 99000;
    private static final int MIN_GAIN = -99000;

    /**
     * Mapping for filtering.
     **/
    private static final ObjectFilterFactory filterFactory = new ObjectFilterFactory(
            Stream.of(
                            // name transformation id-query to table aliases
                            new String[]{"source.device.name", "ad.name"},
                            new String[]{"source.device.sink.zone.name", "az.name"},
                            new String[]{"source.name", "ads.name"},
                            new String[]{"source.device.mac", "ad.stringid"},
                            new String[]{"source.device.ipAddress", "add.ipaddr"},
                            new String[]{"source.device.type", "ad.type"},
                            new String[]{"source.bridge.bridge", "adsi.bridge"},
                            new String[]{"source.sourceType", "ads.type"}

                    )
                    .collect(Collectors.collectingAndThen(Collectors.toMap(data -> data[0], data -> data[1]), Collections::unmodifiableMap)),
            // transformation of values
            Map.of(
                    "source.sourceType", (Function<Object, Object>) input -> {
                        // valueOf throws IllegalArgumentException for any name that isn't a
                        // constant, so a filter value like source.sourceType=FOO fails instead of
                        // matching nothing. A null input becomes the string "null", which can
                        // never be a constant name. The returned DB code is what gets compared
                        // against ads.type.
                        NetspkEAamSourceType inputEnum = NetspkEAamSourceType.valueOf("" + input);
                        return inputEnum.getCode();
                    },
                    "source.device.type", (Function<Object, Object>) input -> {
                        // Same conversion for device types: the enum name from the request is
                        // turned into its numeric code, because ad.type stores codes and not
                        // names. An unknown name throws IllegalArgumentException from valueOf.
                        NetspkEAamDevType inputEnum = NetspkEAamDevType.valueOf("" + input);
                        return inputEnum.getCode();
                    },
                    "source.bridge.bridge", (Function<Object, Object>) input -> Boolean.parseBoolean("" + input)

            ),
            List.of());

    /**
     * Collaborators injected through the constructor. Most of the DAOs are passed on unchanged to
     * SourceUtil.transformSourceJoined, which needs them all to build the joined JSON view of a
     * source.
     */
    private final AamDevSourceDao aamDevSourceDao;
    private final AamRtpSourceDao aamRtpSourceDao;
    private final AamRtpSourcePtDao aamRtpSourcePtDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final MediaNetSourceDao mediaNetSourceDao;
    private final MediaNetSourceEntryDao mediaNetSourceEntryDao;
    private final MediaHwEndpointDao mediaHwEndpointDao;
    /**
     * Only handed to SourceUtil.preparePaging when a paging or two-way paging source is created.
     */
    private final SipIntermediateService sipIntermediateService;
    private final CctUserService cctUserService;
    private final SchedulerService schedulerService;
    private final AamAudioProfileDao aamAudioProfileDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final CctUserDao cctUserDao;
    private final AamDevDao aamDevDao;
    private final AamDisDevDao aamDisDevDao;
    private final MediaHwEndpointBindDao mediaHwEndpointBindDao;
    private final CctRouterNumberDao cctRouterNumberDao;
    private final AamDevSourceInputDao aamDevSourceInputDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamPropDao aamPropDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final SourcePriorityGroupService sourcePriorityGroupService;
    /**
     * Used by mergeSource and applyMergeToSource to convert between SourceJson, javax.json
     * structures and the raw patch bytes.
     */
    private final ObjectMapper objectMapper;
    /**
     * This DAO and mediaRtpInterfaceDao are read only by isPortUsed, to detect listening ports
     * already claimed by SIP settings or RTP interface ranges.
     */
    private final SipStackCfgDao sipStackCfgDao;
    private final MediaRtpInterfaceDao mediaRtpInterfaceDao;
    private final AamPropSetDao aamPropSetDao;
    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;
    private final AamPgAnnDao aamPgAnnDao;
    private final AamPgAnnItemDao aamPgAnnItemDao;
    private final AamPgAnnBindDao aamPgAnnBindDao;
    private final AamZoneDao aamZoneDao;
    private final NetAddrRangeDao netAddrRangeDao;
    private final AamTmplDao aamTmplDao;
    private final AamTextSourceDao aamTextSourceDao;

    public SourceServiceImpl(AamDevSourceDao aamDevSourceDao, AamRtpSourceDao aamRtpSourceDao, AamRtpSourcePtDao aamRtpSourcePtDao,
                             AamPlaylistDao aamPlaylistDao, AamPlaylistItemDao aamPlaylistItemDao, MediaNetSourceDao mediaNetSourceDao,
                             MediaNetSourceEntryDao mediaNetSourceEntryDao, MediaHwEndpointDao mediaHwEndpointDao, SipIntermediateService sipIntermediateService,
                             CctUserService cctUserService, AamAudioProfileDao aamAudioProfileDao, AamLibraryItemDao aamLibraryItemDao,
                             CctUserDao cctUserDao, AamDevDao aamDevDao, AamDisDevDao aamDisDevDao, MediaHwEndpointBindDao mediaHwEndpointBindDao,
                             CctRouterNumberDao cctRouterNumberDao, AamDevSourceInputDao aamDevSourceInputDao, AamCategoryDao aamCategoryDao,
                             AamPropDao aamPropDao, AamPropSourceDao aamPropSourceDao, AamDevSinkDao aamDevSinkDao, @Lazy SchedulerService schedulerService,
                             DbItfSchedulersDao dbItfSchedulersDao, SourcePriorityGroupService sourcePriorityGroupService, ObjectMapper objectMapper,
                             SipStackCfgDao sipStackCfgDao, MediaRtpInterfaceDao mediaRtpInterfaceDao, AamPropSetDao aamPropSetDao,
                             AamDevAccessoryDao aamDevAccessoryDao, AamZoneDao aamZoneDao, NetAddrRangeDao netAddrRangeDao,
                             AamDevAccessoryControlDao aamDevAccessoryControlDao, AamPgAnnDao aamPgAnnDao, AamPgAnnItemDao aamPgAnnItemDao, AamPgAnnBindDao aamPgAnnBindDao, AamTmplDao aamTmplDao, AamTextSourceDao aamTextSourceDao) {
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamRtpSourceDao = aamRtpSourceDao;
        this.aamRtpSourcePtDao = aamRtpSourcePtDao;
        this.aamPlaylistDao = aamPlaylistDao;
        this.aamPlaylistItemDao = aamPlaylistItemDao;
        this.mediaNetSourceDao = mediaNetSourceDao;
        this.mediaNetSourceEntryDao = mediaNetSourceEntryDao;
        this.mediaHwEndpointDao = mediaHwEndpointDao;
        this.sipIntermediateService = sipIntermediateService;
        this.cctUserService = cctUserService;
        this.schedulerService = schedulerService;
        this.aamAudioProfileDao = aamAudioProfileDao;
        this.aamLibraryItemDao = aamLibraryItemDao;
        this.cctUserDao = cctUserDao;
        this.aamDevDao = aamDevDao;
        this.aamDisDevDao = aamDisDevDao;
        this.mediaHwEndpointBindDao = mediaHwEndpointBindDao;
        this.cctRouterNumberDao = cctRouterNumberDao;
        this.aamDevSourceInputDao = aamDevSourceInputDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamPropDao = aamPropDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.sourcePriorityGroupService = sourcePriorityGroupService;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.objectMapper = objectMapper;
        this.sipStackCfgDao = sipStackCfgDao;
        this.mediaRtpInterfaceDao = mediaRtpInterfaceDao;
        this.aamPropSetDao = aamPropSetDao;
        this.aamDevAccessoryDao = aamDevAccessoryDao;
        this.aamDevAccessoryControlDao = aamDevAccessoryControlDao;
        this.aamPgAnnDao = aamPgAnnDao;
        this.aamPgAnnItemDao = aamPgAnnItemDao;
        this.aamPgAnnBindDao = aamPgAnnBindDao;
        this.aamZoneDao = aamZoneDao;
        this.netAddrRangeDao = netAddrRangeDao;
        this.aamTmplDao = aamTmplDao;
        this.aamTextSourceDao = aamTextSourceDao;
    }

    /**
     * Lists sources with optional filters and returns the common joined view of each one. The
     * type-specific sections that getSource adds (rtp, playlist, voip, ...) are not filled here.
     */
    @Override
    public Page<SourceJson> getSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType, NetspkEAamSourceCategory category, Integer zoneId,
                                       Integer deviceZoneId, List<String> deviceTypes, Boolean isBridge, boolean includeTemporary) {
        // A null deviceTypes means no device-type filter. A given list is converted name by name
        // to DB codes, and an unknown name throws IllegalArgumentException from valueOf.
        List<Integer> deviceTypeInts = null;
        if (deviceTypes != null) {
            deviceTypeInts = deviceTypes.stream().map(deviceTypeStr -> NetspkEAamDevType.valueOf(deviceTypeStr).getCode()).toList();
        }
        Page<AamDevSource> page = aamDevSourceDao.getAamDevSources(pageable, query, sourceType, category, zoneId, deviceZoneId, deviceTypeInts, isBridge, includeTemporary);
        return page.map(aamDevSource -> SourceUtil.transformSourceJoined(
                aamDevSource,
                mediaNetSourceEntryDao, aamPgAnnDao, aamPgAnnBindDao, aamDevSourceDao, aamTmplDao, aamPropDao,
                aamDevSinkDao, aamDevDao, aamDisDevDao, aamZoneDao, aamDevAccessoryDao));
    }

    /**
     * Generic filtering entry point. Request parameters are turned into an ObjectFilter through
     * the static filterFactory mappings. For example, source.device.type=X becomes a condition on
     * ad.type with X's code, and source.bridge.bridge=true becomes the boolean true on
     * adsi.bridge.
     */
    @Override
    public Page<SourceJson> getSourcesFiltered(MultiValueMap<String, String> allRequestParams, Pageable pageable) {
        ObjectFilter filter = filterFactory.extractFilter(allRequestParams, pageable);
        Page<AamDevSource> page = aamDevSourceDao.getAamDevSourcesFiltered(pageable, filter);
        return page.map(aamDevSource -> SourceUtil.transformSourceJoined(
                aamDevSource,
                mediaNetSourceEntryDao, aamPgAnnDao, aamPgAnnBindDao, aamDevSourceDao, aamTmplDao, aamPropDao,
                aamDevSinkDao, aamDevDao, aamDisDevDao, aamZoneDao, aamDevAccessoryDao));
    }

    /**
     * Builds the common view, then branches on the stored type and attaches exactly one
     * type-specific section, reading the type record through propid (hardware endpoints use the
     * source id instead). WEB sources get no extra section, and any other unlisted type throws
     * IllegalArgumentException. createSource and updateSource also call this after writing, to
     * return or compare the stored state.
     */
    @Override
    public SourceJson getSource(Integer streamId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(streamId);

        SourceJson streamJsonResponse = SourceUtil.transformSourceJoined(
                aamDevSource, mediaNetSourceEntryDao,
                aamPgAnnDao, aamPgAnnBindDao, aamDevSourceDao, aamTmplDao, aamPropDao, aamDevSinkDao,
                aamDevDao, aamDisDevDao, aamZoneDao, aamDevAccessoryDao
        );
        if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.RTP) {
            AamRtpSource aamRtpSource = aamRtpSourceDao.getAamRtpSource(aamDevSource.getPropid());

            SourceTypeRtpJson rtpJson = SourceUtil.rtpSourceToJson(aamRtpSource);


            streamJsonResponse.setRtp(rtpJson);


        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PLAYLIST) {
            AamPlaylist playlist = aamPlaylistDao.getPlaylist(aamDevSource.getPropid());
            PlaylistJson playlistJson = SourceUtil.playlistToJson(playlist);

            streamJsonResponse.setPlaylist(playlistJson);
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.NET_SOURCE) {
            MediaNetSource mediaNetSource = mediaNetSourceDao.getNetSource(aamDevSource.getPropid());
            NetSourceJson netSourceJson = SourceUtil.netSourceToJson(mediaNetSource);
            streamJsonResponse.setNetSource(netSourceJson);

            List<MediaNetSourceEntry> entries = mediaNetSourceEntryDao.loadBySourceId(aamDevSource.getPropid());
            // played is true as soon as at least one entry exists. The bitrate is taken from the
            // last entry in the order the DAO returns them, so for entries [a, b] it is b's
            // bitrate. With no entries the bitrate is left unset.
            netSourceJson.setPlayed(!entries.isEmpty());

            if (!entries.isEmpty()) {
                netSourceJson.setBitrate(entries.getLast().getBitrate());
            }
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.HW_ENDPOINT) {

            // Binds are looked up by the source id, matching how addHws and addMediaHw store it in
            // objectid. propid is not used for this type.
            List<MediaHwEndpointBind> binds = mediaHwEndpointBindDao.getBinds(streamId);
            List<MediaHwBindJson> mediaHwBindJsons = CollUtil.convertList(binds, SOURCE_MEDIA_BIND_TO_JSON, MediaHwBindJson.class);

            HwEndpointJson hwEndpoint = new HwEndpointJson();
            hwEndpoint.setHws(mediaHwBindJsons);
            streamJsonResponse.setHwEndpoint(hwEndpoint);
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING) {
            // For paging sources propid refers to a CctUsers row, and its internal number is
            // reported as the phone number.
            CctUsers cctUser = cctUserDao.loadById(aamDevSource.getPropid());

            VoipJson voipJson = new VoipJson();
            voipJson.setPhoneNumber(cctUser.getInternalnumber());
            SourceUtil.setPrePost(NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamDevSource.getId(), voipJson, aamPgAnnDao, aamPgAnnBindDao);

            streamJsonResponse.setVoip(voipJson);

        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY) {

            CctUsers cctUser = cctUserDao.loadById(aamDevSource.getPropid());

            VoipJson voipJson = new VoipJson();
            voipJson.setPhoneNumber(cctUser.getInternalnumber());
            SourceUtil.setPrePost(NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamDevSource.getId(), voipJson, aamPgAnnDao, aamPgAnnBindDao);

            // monitorid links a two-way paging source to its speaker-mic source. That source is
            // loaded only to show its name, and calling toString on the id requires monitorid to
            // be set.
            AamDevSource speakerMicSrc = aamDevSourceDao.getAamDevSource(aamDevSource.getMonitorid());
            voipJson.setSourceName(speakerMicSrc.getName());
            voipJson.setSpeakerMicSrcId(aamDevSource.getMonitorid().toString());

            streamJsonResponse.setVoip(voipJson);
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.INPUT) {
            // Bridge values start from the source row. They are refined by reloadBridge only when
            // the joined view resolved a device, since reloadBridge works from that device and the
            // endpoint id.
            BridgeJson bridge = SourceUtil.bridgeToJson(aamDevSource);
            if (streamJsonResponse.getDevice() != null) {
                SourceUtil.reloadBridge(streamJsonResponse, bridge, aamDevSourceDao, aamDevSource.getEndpointid());
            }

            streamJsonResponse.setBridge(bridge);
        } else if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.WEB) {
            throw new IllegalArgumentException("SourceType " + aamDevSource.getTypeEnum() + " is not supported");
        }
        // The visual profile flag, profile id and custom text belong only to the two paging types.
        // Other types leave these JSON fields untouched.
        if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING || aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY) {
            streamJsonResponse.setVisualProfileEnabled(aamDevSource.getTextEnabledEnum());
            streamJsonResponse.setVisualProfileId(aamDevSource.getTextprofileid());
            streamJsonResponse.setCustomText(TextSourceUtil.getCustomText(aamDevSource.getAamTextSource()));
        }
        return streamJsonResponse;
    }

    /**
     * Converts one hardware bind to JSON. It reads the bind's endpoint and instance relations
     * directly, so both must be populated on binds passed in from getBinds.
     */
    BiConsumer<MediaHwEndpointBind, MediaHwBindJson> SOURCE_MEDIA_BIND_TO_JSON =
            (MediaHwEndpointBind bind, MediaHwBindJson mediaHwBindJson) -> {
                mediaHwBindJson.setMediaHwId(bind.getEndpointid());
                mediaHwBindJson.setNodeId(bind.getNodeid());
                mediaHwBindJson.setMediaHwName(bind.getMediaHwEndpoint().getName());
                mediaHwBindJson.setNodeName(bind.getDbItfInstances().getName());
            };

    /**
     * Deletes the dependants before the source row itself, in this order: announcements owned by
     * the source, hardware binds, and accessory controls that target it as DEV_SOURCE. All steps
     * run in one REPEATABLE_READ transaction that is retried on SaveException.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void deleteSource(Integer sourceId) {
        aamPgAnnDao.deleteBySrcId(sourceId);
        aamDevSourceDao.getAamDevSource(sourceId);

        mediaHwEndpointBindDao.removeBinds(sourceId);
        aamDevAccessoryControlDao.deleteByTarget(NetspkEAamControlTargetType.DEV_SOURCE.getCode(), sourceId);
        aamDevSourceDao.deleteAamDevSource(sourceId);
    }

    /**
     * Updates a source in place and never changes its type. Common fields are written and the row
     * saved first, then the type-specific record is updated. Zone assignments are resynced at the
     * end, and only when contentZones was marked dirty and differs from the stored list.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void updateSource(Integer streamId, SourceJson streamJson) {
        // Checks up front that the section required by the type is present, before anything is
        // loaded or written.
        validateType(streamJson);
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(streamId);

        // A stored RTP source updated with sourceType PLAYLIST, for example, is rejected here,
        // because each branch below assumes the stored and requested types match.
        if (aamDevSource.getTypeEnum() != streamJson.getSourceType()) {
            throw new IllegalArgumentException("Unable to change source type by update");
        }

        // SET ALL FIELDS COMMON FOR ALL TYPES
        SOURCE_JSON_TO_PERS.accept(streamJson, aamDevSource);
        // bridgeFromJson attaches a new AamDevSourceInput whose id is null. The block after this
        // branch fills that id from the stored propid before the input row is updated.
        if (streamJson.getSourceType() == NetspkEAamSourceType.INPUT) {
            BridgeJson bridge = streamJson.getBridge();
            Validate.notNull(bridge, "bridge");
            bridgeFromJson(bridge, aamDevSource);

            // TODO: RETHINK VALIDATION
            new Validator("Mic Power validation")
                    .check(aamDevSourceDao.checkCorrectPowerOption(bridge.getMicPower(), bridge.getInputType()),
                            "micPower", "micPower can not set to TRUE for {}.", bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

            // The joined view is built from the not-yet-saved entity only to learn the device type
            // for the input-type check. Its device must therefore be resolvable, because
            // getDevice() is dereferenced directly.
            SourceJson streamJsonResponse = SourceUtil.transformSourceJoined(aamDevSource, mediaNetSourceEntryDao,
                    aamPgAnnDao, aamPgAnnBindDao, aamDevSourceDao, aamTmplDao, aamPropDao, aamDevSinkDao, aamDevDao, aamDisDevDao, aamZoneDao, aamDevAccessoryDao);
            new Validator("Input type validation")
                    .check(aamDevSourceDao.checkCorrectInputType(streamJsonResponse.getDevice().getType(), bridge.getInputType()),
                            "inputType", "{} is not available on current device",bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

            // Only an explicit FALSE counts; a null bridge flag leaves assignments alone. All
            // prop-sources of this source are collected, the schedulers of each are deleted one at
            // a time through schedulerService, and then the prop-set links for those ids are
            // removed.
            if (Boolean.FALSE.equals(streamJson.getBridge().getBridge())) {
                List<AamPropSource> aamPropSourceList = aamPropSourceDao.findByDevSource(streamId);
                // delete of all propsource will cause delete all there schedulers
                List<Integer> propSourceIds = aamPropSourceList.stream().map(AamPropSourceBase::getId).toList();
                for (Integer propSourceId : propSourceIds) {
                    List<DbItfSchedulers> schedulers = dbItfSchedulersDao.loadByPropSourceId(propSourceId);
                    schedulers.stream().map(DbItfSchedulersBase::getId).forEach(schedulerService::deleteScheduler);
                }
                aamPropSetDao.removePropSetSources(propSourceIds);
            }
        }
        // The input id is null after bridgeFromJson, so it is taken from the stored row's propid
        // through a fresh load. After the update, propid is pointed at the input again so the two
        // stay aligned.
        if (aamDevSource.getAamDevSourceInput() != null) {
            if (aamDevSource.getAamDevSourceInput().getId() == null) {
                AamDevSource source = aamDevSourceDao.getAamDevSource(streamId);
                aamDevSource.getAamDevSourceInput().setId(source.getPropid());
            }
            aamDevSourceInputDao.update(aamDevSource.getAamDevSourceInput());
            aamDevSource.setPropid(aamDevSource.getAamDevSourceInput().getId());
        }
        // The common row is saved before the type-specific branch. Both paging branches save it
        // again later, after they change monitorid or the text fields.
        aamDevSourceDao.saveAamDevSource(aamDevSource);


        // SET TYPE SPECIFIC FIELDS
        if (streamJson.getSourceType() == NetspkEAamSourceType.RTP) {
            // RTP_JSON_TO_PERS copies the raw listening port, so the port is set again afterwards
            // with the value PortUtil validates against the configured address ranges. Unlike
            // createSource, this path does not call isPortUsed.
            Integer udpSourcePort = PortUtil.getValidRTPPort(streamJson.getRtp().getListeningPort(), netAddrRangeDao);
            AamRtpSource aamRtpSource = aamRtpSourceDao.getAamRtpSource(aamDevSource.getPropid());

            RTP_JSON_TO_PERS.accept(streamJson.getRtp(), aamRtpSource);

            aamRtpSource.setPort(PortUtil.getValidRTPPort(udpSourcePort, netAddrRangeDao));

            // Latency is optional. If given it must be in 0..10000 inclusive and is stored as
            // holduptime, so 10000 is accepted and 10001 is reported as an invalid rtp.latency. If
            // null, holduptime keeps its stored value.
            if (streamJson.getRtp().getLatency() != null) {
                if (streamJson.getRtp().getLatency() >= 0 && streamJson.getRtp().getLatency() <= 10000) {
                    aamRtpSource.setHolduptime(streamJson.getRtp().getLatency());
                } else {
                    throw AxisErrorException.reportInvalidValue("rtp.latency", "Value must be between 0 and 10000.");
                }
            }

            // No default is applied here, unlike createSource where a missing flag becomes true
            // for PAGING and MUSIC. The JSON value is copied as it is.
            aamRtpSource.setAd(streamJson.getRtp().getActivityDetectorEnabled());
            aamRtpSourceDao.saveAamRtpSource(aamRtpSource);
            // Replaces the whole payload-type list of this RTP source; see updateRtpPayload.
            updateRtpPayload(streamJson.getRtp(), aamRtpSource.getId());
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PLAYLIST) {
            // The playlist mapper rebuilds the item list with fresh sequence numbers whenever
            // items are present in the JSON. Persisting then goes through saveShallow rather than
            // save.
            AamPlaylist aamPlaylist = aamPlaylistDao.getPlaylist(aamDevSource.getPropid());
            JSON_TO_PLAYLIST_PERS.accept(streamJson.getPlaylist(), aamPlaylist);
            aamPlaylistDao.saveShallow(aamPlaylist);
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.NET_SOURCE) {
            MediaNetSource mediaNetSource = mediaNetSourceDao.getNetSource(aamDevSource.getPropid());
            JSON_TO_NETSOURCE_PERS.accept(streamJson.getNetSource(), mediaNetSource);
            mediaNetSourceDao.save(mediaNetSource);
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.HW_ENDPOINT) {
            // validateType does not check this type, so the hwEndpoint section and its hws list
            // are dereferenced here directly. Existing binds are all removed, and the given list
            // is stored again from scratch.
            HwEndpointJson hwEndpoint = streamJson.getHwEndpoint();

            List<MediaHwBindJson> hws = hwEndpoint.getHws();
            mediaHwEndpointBindDao.removeBinds(aamDevSource.getId());
            addHws(aamDevSource.getId(), hws);

        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING || aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY) {
            // The phone number must be non-empty, must have a valid phone format, and must be
            // unique. The current propid is passed along so the source's own existing number is
            // not counted as a clash.
            Validate.notEmpty(streamJson.getVoip().getPhoneNumber(), "phoneNumber");
            Validate.mustBePhoneNumber(streamJson.getVoip().getPhoneNumber(), "phoneNumber");
            SourceUtil.validateUniquePhoneNumber(streamJson.getVoip().getPhoneNumber(), aamDevSource.getPropid(), cctRouterNumberDao);
            // When a speaker-mic source is given, it becomes the monitor, and the device sink of
            // that monitor's device gets a DEV_SINK prop if it has none yet. That prop is the
            // target for this source's prop-source below.
            if ((streamJson.getVoip() != null) && (streamJson.getVoip().getSpeakerMicSrcId() != null)) {
                aamDevSource.setMonitorid(Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()));
                aamDevSourceDao.saveAamDevSource(aamDevSource);
                AamDevSource monitorAamDevSource = aamDevSourceDao.getAamDevSource(Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()));
                AamDevSink aamDevSink = aamDevSinkDao.getByDevId(monitorAamDevSource.getDevid());
                AamProp aamProp = aamPropDao.findByObjectIdAndObjectType(aamDevSink.getId(), NetspkEAamPropType.DEV_SINK.getCode()).orElse(null);
                if (aamProp == null) {
                    aamProp = new AamProp();
                    aamProp.setObjecttypeEnum(NetspkEAamPropType.DEV_SINK);
                    aamProp.setObjectid(aamDevSink.getId());
                    aamPropDao.saveAamProp(aamProp);
                }
                List<AamPropSource> aamPropSources = aamPropSourceDao.findByDevSource(streamId);
                if (!aamPropSources.isEmpty()) {
                    // The update assumes a paging source has at most one prop-source. Finding two
                    // or more is reported as AXIS_AAM_MANY_PROP_SOURCES with status 500, and
                    // nothing is changed.
                    if (aamPropSources.size() > 1) {
                        throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_MANY_PROP_SOURCES, HttpStatus.INTERNAL_SERVER_ERROR.value(),
                                streamId
                        ));
                    }
                    AamPropSource aamPropSource = aamPropSources.getFirst();
                    // If the prop-source points to a different prop, the row is deleted and a copy
                    // is saved with the new prop id, instead of changing propid in place.
                    // clonePropSource leaves the id unset, so the save inserts a new row.
                    if (aamPropSource.getPropid() != null && aamPropSource.getPropid().intValue() != aamProp.getId().intValue()) {
                        // remove old record
                        aamPropSourceDao.delete(aamPropSource.getId());
                        // create new record
                        aamPropSource = clonePropSource(aamPropSource);
                        aamPropSource.setPropid(aamProp.getId());
                    }
                    // Priority is recomputed only when a priority group was sent, always using the
                    // PAGING category. Otherwise the stored priority carries over, including into
                    // a cloned row.
                    if (streamJson.getPriorityGroup() != null) {
                        int newPriority = sourcePriorityGroupService.newPriority(streamJson.getPriorityGroup(), NetspkEAamSourceCategory.PAGING);
                        aamPropSource.setPriority(newPriority);
                    }
                    aamPropSourceDao.saveAamPropSource(aamPropSource);
                }
            }
            if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING || aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY) {
                // A null flag keeps the stored textenable value. The profile id, however, is
                // always overwritten, so a null visualProfileId clears it.
                if (streamJson.getVisualProfileEnabled() != null) {
                    aamDevSource.setTextenable(streamJson.getVisualProfileEnabled().getCode());
                }
                aamDevSource.setTextprofileid(streamJson.getVisualProfileId());
                // With an existing text source, a non-null customText updates its sentence, and an
                // empty string is stored as null. A null customText deletes the text source and
                // unlinks it. Without an existing one, TextSourceUtil may create one, and a null
                // result leaves the source unlinked.
                if (aamDevSource.getAamTextSource() != null) {
                    if (streamJson.getCustomText() != null) {
                        aamDevSource.getAamTextSource().setSentence(streamJson.getCustomText().isEmpty() ? null : streamJson.getCustomText());
                        aamTextSourceDao.save(aamDevSource.getAamTextSource());
                    } else {
                        aamTextSourceDao.delete(aamDevSource.getAamTextSource().getId());
                        aamDevSource.setTextsourceid(null);
                        aamDevSource.setAamTextSource(null);
                    }
                } else {
                    AamTextSource aamTextSource = TextSourceUtil.createTextSource(streamJson.getCustomText(), aamTextSourceDao);
                    if (aamTextSource != null) {
                        aamDevSource.setTextsourceid(aamTextSource.getId());
                    }
                }
                aamDevSourceDao.saveAamDevSource(aamDevSource);
            }
            // Announcements are touched only when prePostOption was sent, as recorded in the dirty
            // fields. SYSTEM_DEFAULT resets both the begin and end announcement with no file and
            // enabled set to true.
            if ((streamJson.getVoip() != null) && (streamJson.getVoip().isDirtyField("prePostOption"))) {
                if (streamJson.getVoip().getPrePostOption().equals(AamPrePostOption.SYSTEM_DEFAULT)) {
                    SourceUtil.updatePrePost(null, NetspkEAamPgAnnOwnerType.DEV_SOURCE, streamId, NetspkEAamPgAnnType.OUTGOING_BEGIN, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, true);
                    SourceUtil.updatePrePost(null, NetspkEAamPgAnnOwnerType.DEV_SOURCE, streamId, NetspkEAamPgAnnType.OUTGOING_END, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, true);
                }
            }
            // For CUSTOM, each side is updated only if its own enabled flag was sent. For example,
            // a patch with prePostOption and preEnabled changes the begin announcement and leaves
            // the end one as stored.
            if ((streamJson.getVoip() != null) && (streamJson.getVoip().isDirtyField("prePostOption"))) {
                if (streamJson.getVoip().getPrePostOption().equals(AamPrePostOption.CUSTOM)) {
                    if (streamJson.getVoip().isDirtyField("preEnabled")) {
                        SourceUtil.updatePrePost(streamJson.getVoip().getPreFileId(), NetspkEAamPgAnnOwnerType.DEV_SOURCE, streamId, NetspkEAamPgAnnType.OUTGOING_BEGIN, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, streamJson.getVoip().isPreEnabled());
                    }
                    if (streamJson.getVoip().isDirtyField("postEnabled")) {
                        SourceUtil.updatePrePost(streamJson.getVoip().getPostFileId(), NetspkEAamPgAnnOwnerType.DEV_SOURCE, streamId, NetspkEAamPgAnnType.OUTGOING_END, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, streamJson.getVoip().isPostEnabled());
                    }
                }
            }
            // Pushes the VoIP settings to the CCT user that the paging source's propid refers to.
            cctUserService.updateVoipByUserId(aamDevSource.getPropid(), streamJson.getVoip());
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.INPUT) {
            // Do nothing, bridge set is done at the beginning
        } else {
            throw new IllegalArgumentException("SourceType " + streamJson.getSourceType() + " is not supported");
        }

        // Re-reads the stored state after all the saves in this transaction, so the comparison
        // sees the zones as they are now.
        SourceJson oldSourceJson = getSource(streamId);
        if (streamJson.isDirtyField("contentZones") &&
                !equalsContentZones(oldSourceJson.getContentZones(), streamJson.getContentZones())) {
            assignSourceToZones(streamId, streamJson.getContentZones());
        }
    }

    /**
     * Compares the two lists position by position on zone id and priority group. The order
     * matters: zones [1, 2] against [2, 1] count as different and trigger a full reassignment, and
     * lists of different sizes are unequal straight away.
     */
    private boolean equalsContentZones(List<SourceZonePriorityJson> oldZones, List<SourceZonePriorityJson> newZones) {
        if (oldZones.size() != newZones.size()) {
            return false;
        }
        for (int i = 0; i < oldZones.size(); i++) {
            if (oldZones.get(i).getZoneId() != newZones.get(i).getZoneId()
                    || oldZones.get(i).getPriorityGroup() != newZones.get(i).getPriorityGroup()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies every field except the id, so saving the result inserts a new prop-source row instead
     * of overwriting the one just deleted.
     */
    private AamPropSource clonePropSource(AamPropSource originalAamPropSource) {
        AamPropSource result = new AamPropSource();

        result.setPropid(originalAamPropSource.getPropid());
        result.setVolume(originalAamPropSource.getVolume());
        result.setPriority(originalAamPropSource.getPriority());
        result.setSource(originalAamPropSource.getSource());
        result.setAamProp(originalAamPropSource.getAamProp());
        result.setAamDevAccessoryControls(originalAamPropSource.getAamDevAccessoryControls());
        result.setSourceid(originalAamPropSource.getSourceid());
        result.setUuid(originalAamPropSource.getUuid());
        result.setEnableEnum(originalAamPropSource.getEnableEnum());
        result.setEnable(originalAamPropSource.getEnable());
        result.setMuteEnum(originalAamPropSource.getMuteEnum());
        result.setMute(originalAamPropSource.getMute());

        return result;
    }

    /**
     * Creates a source in dependency order. The type record is saved first so its id can become
     * propid, then the common row is saved to get the source id. Items keyed by that id come next:
     * the two-way sink link, announcements, hardware binds and zone assignments. The result is
     * read back through getSource.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public SourceJson createSource(SourceJson streamJson) {
        validateType(streamJson);
        // Spring's Assert.isNull throws IllegalArgumentException when the client already sent an
        // id.
        Assert.isNull(streamJson.getId(), "Id must be null when creating source");
        Validate.notNull(streamJson.getName(), "name");

        AamDevSource aamDevSource = new AamDevSource();
        if (streamJson.getSourceType() == NetspkEAamSourceType.RTP) {
            // The requested port is rejected if another RTP source or the SIP stack already uses
            // it, or if it falls inside any RTP interface's UDP range. Only after that is it
            // passed through PortUtil.
            Integer udpSourcePort = streamJson.getRtp().getListeningPort();
            if (isPortUsed(udpSourcePort)) {
                throw AxisErrorException.reportInvalidValue("rtp.listeningPort",
                        "Port occupied by other RTP source or by SIP settings"
                );
            }

            AamRtpSource aamRtpSource = new AamRtpSource();

            RTP_JSON_TO_PERS.accept(streamJson.getRtp(), aamRtpSource);

            aamRtpSource.setPort(PortUtil.getValidRTPPort(udpSourcePort, netAddrRangeDao));

            // The activity detector defaults to true for PAGING and MUSIC when the JSON leaves it
            // out. Sources of other categories keep whatever RTP_JSON_TO_PERS left.
            if (streamJson.getCategory() == NetspkEAamSourceCategory.PAGING
                    || streamJson.getCategory() == NetspkEAamSourceCategory.MUSIC) {
                if (streamJson.getRtp().getActivityDetectorEnabled() != null) {
                    aamRtpSource.setAd(streamJson.getRtp().getActivityDetectorEnabled());
                } else {
                    // default if value is not present
                    aamRtpSource.setAd(true);
                }
            }
            // PAGING takes an optional latency in 0..10000 inclusive. MUSIC ignores latency and
            // the JSON dropout time: holduptime is fixed at 2000 and dropout at 2 × 2000 = 4000.
            if (streamJson.getCategory() == NetspkEAamSourceCategory.PAGING) {
                if (streamJson.getRtp().getLatency() != null) {
                    if (streamJson.getRtp().getLatency() >= 0 && streamJson.getRtp().getLatency() <= 10000) {
                        aamRtpSource.setHolduptime(streamJson.getRtp().getLatency());
                    } else {
                        throw AxisErrorException.reportInvalidValue("rtp.latency", "Value must be between 0 and 10000.");
                    }
                }
            } else if (streamJson.getCategory() == NetspkEAamSourceCategory.MUSIC) {
                aamRtpSource.setHolduptime(2000);
                aamRtpSource.setDropouttime(2 * aamRtpSource.getHolduptime());
            }

            // The saved entity carries the generated id, which becomes propid and is then used as
            // the owner id for the payload types.
            aamRtpSource = aamRtpSourceDao.saveAamRtpSource(aamRtpSource);
            aamDevSource.setPropid(aamRtpSource.getId());

            updateRtpPayload(streamJson.getRtp(), aamRtpSource.getId());
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PLAYLIST) {
            // Every item must carry a fileId. All of them are checked before the playlist is
            // saved, so one bad item stops the create before anything is written for this type.
            if (streamJson.getPlaylist().getItems() != null) {
                streamJson.getPlaylist().getItems().forEach(this::validatePlaylistItem);
            }
            AamPlaylist aamPlaylist = new AamPlaylist();
            JSON_TO_PLAYLIST_PERS.accept(streamJson.getPlaylist(), aamPlaylist);
            aamPlaylistDao.save(aamPlaylist);
            aamDevSource.setPropid(aamPlaylist.getId());
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.NET_SOURCE) {
            MediaNetSource mediaNetSource = new MediaNetSource();
            JSON_TO_NETSOURCE_PERS.accept(streamJson.getNetSource(), mediaNetSource);
            mediaNetSourceDao.save(mediaNetSource);
            aamDevSource.setPropid(mediaNetSource.getId());
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.HW_ENDPOINT) {
            // create later
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PAGING) {
            SourceUtil.preparePaging(streamJson, aamDevSource, sipIntermediateService, cctRouterNumberDao);
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PAGING_2WAY) {
            SourceUtil.preparePaging(streamJson, aamDevSource, sipIntermediateService, cctRouterNumberDao);
            // speakerMicSrcId must be non-empty and is then parsed with Integer.valueOf, so a
            // non-numeric value throws NumberFormatException.
            Validate.notEmpty(streamJson.getVoip().getSpeakerMicSrcId(), "speakerMicSrcId");
            aamDevSource.setMonitorid(streamJson.getVoip().getSpeakerMicSrcId() == null ? null : Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId()));
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.INPUT) {
            BridgeJson bridge = streamJson.getBridge();
            Validate.notNull(bridge, "bridge");
            bridgeFromJson(bridge, aamDevSource);

            // TODO: RETHINK VALIDATION
            new Validator("Mic Power validation")
                    .check(aamDevSourceDao.checkCorrectPowerOption(bridge.getMicPower(), bridge.getInputType()),
                            "micPower", "micPower can not set to TRUE for {}.",
                            bridge.getInputType())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

            // The gain range is checked against the device type given in the request JSON, while
            // the input type is checked against the device resolved in the joined view. The error
            // message reports that request type's minimum and maximum gain.
            SourceJson streamJsonResponse = SourceUtil.transformSourceJoined(aamDevSource, mediaNetSourceEntryDao,
                    aamPgAnnDao, aamPgAnnBindDao, aamDevSourceDao, aamTmplDao, aamPropDao, aamDevSinkDao, aamDevDao, aamDisDevDao, aamZoneDao, aamDevAccessoryDao);
            new Validator("Input type validation")
                    .check(aamDevSourceDao.checkCorrectInputType(streamJsonResponse.getDevice().getType(), bridge.getInputType()),
                            "inputType", "{} is not available on current device", bridge.getInputType())
                    .check(aamDevSourceDao.checkCorrectInputGain(bridge.getInputGain(), streamJson.getDevice().getType()),
                            "inputGain", "inputGain must be between {} and {}.",
                            streamJson.getDevice().getType().getInputGmin(), streamJson.getDevice().getType().getInputGmax())
                    .throwExceptionIfFailed(HttpStatus.UNPROCESSABLE_ENTITY);

        } else {
            throw new IllegalArgumentException("SourceType " + streamJson.getSourceType() + " is not supported");
        }
        // When the flag is not given, textenable is stored as the DEFAULT code rather than left
        // unset. A text source is created only when TextSourceUtil returns one.
        if (streamJson.getSourceType() == NetspkEAamSourceType.PAGING || streamJson.getSourceType() == NetspkEAamSourceType.PAGING_2WAY) {
            aamDevSource.setTextenable(streamJson.getVisualProfileEnabled() != null ?
                    streamJson.getVisualProfileEnabled().getCode() : NetspkEAamDefaultBool.DEFAULT.getCode());
            aamDevSource.setTextprofileid(streamJson.getVisualProfileId());

            AamTextSource aamTextSource = TextSourceUtil.createTextSource(streamJson.getCustomText(), aamTextSourceDao);

            if (aamTextSource != null) {
                aamDevSource.setTextsourceid(aamTextSource.getId());
            }
        }
        // Common fields are mapped after the type-specific part. SOURCE_JSON_TO_PERS never touches
        // propid, so the propid set above survives.
        SOURCE_JSON_TO_PERS.accept(streamJson, aamDevSource);
        // The input row is saved first to get its id, which then becomes propid, so an INPUT
        // source ends up pointing at its AamDevSourceInput.
        if (aamDevSource.getAamDevSourceInput() != null) {
            aamDevSourceInputDao.save(aamDevSource.getAamDevSourceInput());
            aamDevSource.setPropid(aamDevSource.getAamDevSourceInput().getId());
        }
        // The returned entity carries the new source id, which every later step here uses as the
        // owner or target id.
        aamDevSource = aamDevSourceDao.saveAamDevSource(aamDevSource);

        // 2Way machine audio
        if ((streamJson.getVoip() != null) && (streamJson.getVoip().getSpeakerMicSrcId() != null) && (streamJson.getSourceType() == NetspkEAamSourceType.PAGING_2WAY)) {
            Integer devId = aamDevSourceDao.getAamDevSource(Integer.valueOf(streamJson.getVoip().getSpeakerMicSrcId())).getDevid();
            AamDev aamDev = aamDevDao.getDeviceAndSinks(devId);
            if ((aamDev != null) && (aamDev.getDevSinks() != null) && (!aamDev.getDevSinks().isEmpty())) {
                Integer sinkId = aamDev.getDevSinks().get(0).getId();
                AamProp aamProp = aamPropDao.findByObjectIdAndObjectType(sinkId, NetspkEAamPropType.DEV_SINK.getCode()).orElse(null);
                if (aamProp == null) {
                    aamProp = new AamProp();
                    aamProp.setObjecttypeEnum(NetspkEAamPropType.DEV_SINK);
                    aamProp.setObjectid(sinkId);
                    aamPropDao.saveAamProp(aamProp);
                }
                List<AamPropSource> foundAamPropSources = aamPropSourceDao.findByDevSourceAndProp(aamDevSource.getId(), aamProp.getId());
                if ((foundAamPropSources == null) || (foundAamPropSources.isEmpty())) {
                    AamPropSource aamPropSource = new AamPropSource();
                    aamPropSource.setSourceid(aamDevSource.getId());
                    aamPropSource.setPropid(aamProp.getId());
                    int newPriority = sourcePriorityGroupService.newPriority(streamJson.getPriorityGroup(), NetspkEAamSourceCategory.PAGING);
                    aamPropSource.setPriority(newPriority);
                    aamPropSourceDao.saveAamPropSource(aamPropSource);
                }
            }
        }

        // For CUSTOM, each side works the same way. With a file id, an enabled announcement is
        // created. With no file and the side disabled, a disabled placeholder with no file is
        // created. With no file and the side enabled, nothing is created.
        if ((streamJson.getVoip() != null) && (streamJson.getVoip().getPrePostOption() != null) && (streamJson.getVoip().getPrePostOption().equals(AamPrePostOption.CUSTOM))) {
            if (streamJson.getVoip().getPreFileId() != null) {
                SourceUtil.createPrePost(streamJson.getVoip().getPreFileId(), "Pre-Announcement", NetspkEAamPgAnnType.OUTGOING_BEGIN, aamDevSource.getId(), NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, true);
            } else {
                if (!streamJson.getVoip().isPreEnabled()) {
                    SourceUtil.createPrePost(null, "Pre-Announcement", NetspkEAamPgAnnType.OUTGOING_BEGIN, aamDevSource.getId(), NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, false);
                }
            }

            if (streamJson.getVoip().getPostFileId() != null) {
                SourceUtil.createPrePost(streamJson.getVoip().getPostFileId(), "Post-Announcement", NetspkEAamPgAnnType.OUTGOING_END, aamDevSource.getId(), NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, true);
            } else {
                if (!streamJson.getVoip().isPostEnabled()) {
                    SourceUtil.createPrePost(null, "Post-Announcement", NetspkEAamPgAnnType.OUTGOING_END, aamDevSource.getId(), NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, false);
                }
            }
        }
        // Binds are stored only now because their objectid is the source id, which exists only
        // after the save above.
        if (streamJson.getSourceType() == NetspkEAamSourceType.HW_ENDPOINT) {

            HwEndpointJson hwEndpoint = streamJson.getHwEndpoint();
            List<MediaHwBindJson> hws = hwEndpoint.getHws();
            addHws(aamDevSource.getId(), hws);
        }
        // A null contentZones list is a no-op inside assignSourceToZones, so a new source may
        // start with no zones.
        assignSourceToZones(aamDevSource.getId(), streamJson.getContentZones());
        return getSource(aamDevSource.getId());
    }

    private void validatePlaylistItem(PlaylistItemJson item) {
        Validate.notNull(item.getFileId(), "fileId");
    }

    /**
     * Adds one bind per entry, typed AAM_DEV_SOURCE, with the node id taken from the JSON. There
     * is no duplicate check here, so repeated entries are each saved.
     */
    private void addHws(Integer sourceId, List<MediaHwBindJson> hws) {
        for (MediaHwBindJson end : hws) {
            MediaHwEndpointBind mediaHwEndpointBind = new MediaHwEndpointBind();
            mediaHwEndpointBind.setEndpointid(end.getMediaHwId());
            mediaHwEndpointBind.setNodeid(end.getNodeId());
            mediaHwEndpointBind.setObjectid(sourceId);
            mediaHwEndpointBind.setObjecttype(MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode());
            mediaHwEndpointBindDao.save(mediaHwEndpointBind);
        }
    }

    /**
     * Replaces the payload types as a whole: all stored rows for the RTP source are deleted, then
     * one row is inserted per JSON entry. A null list therefore removes them all. The codec,
     * channel layout and sample rate all come from the required codecSetting, while the sample
     * format is set only when given.
     */
    private void updateRtpPayload(SourceTypeRtpJson sourceTypeRtpJson, int rtpSourceId) {
        aamRtpSourcePtDao.deleteAllByRtpSourceId(rtpSourceId);

        final List<RtpPayloadTypeJson> payloadTypes =
                sourceTypeRtpJson.getPayloadTypes() != null ? sourceTypeRtpJson.getPayloadTypes() : new ArrayList<>();

        for (RtpPayloadTypeJson rtpPayloadTypeJson : payloadTypes) {
            AudioCodecEnum setting = rtpPayloadTypeJson.getCodecSetting();
            Validate.notNull(setting, "rtp.payloadTypes.codecSetting");

            AamRtpSourcePt aamRtpSourcePt = new AamRtpSourcePt();
            aamRtpSourcePt.setSourceid(rtpSourceId);

            aamRtpSourcePt.setPayloadtype(rtpPayloadTypeJson.getPayloadType());

            aamRtpSourcePt.setAudiopropBitrate(rtpPayloadTypeJson.getBitRate());

            if (rtpPayloadTypeJson.getSampleFormat() != null) {
                aamRtpSourcePt.setAudiopropSampleformat(rtpPayloadTypeJson.getSampleFormat().getCode());
            }

            aamRtpSourcePt.setAudiopropCodecEnum(setting.getMediaEAudioCoding());
            aamRtpSourcePt.setAudiopropChannellayoutEnum(setting.getNetspkEChannelLayout());
            aamRtpSourcePt.setAudiopropSamplerate(setting.getSampleRate());

            aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);
        }
    }

    /**
     * Copies the bridge settings into a new AamDevSourceInput each time, so its id is always null
     * here. The audio profile is stored on the source row itself, not on the input.
     */
    private static void bridgeFromJson(BridgeJson bridge, AamDevSource aamDevSource) {
        aamDevSource.setAudioprofileid(bridge.getAudioProfile());
        AamDevSourceInput aamDevSourceInput = new AamDevSourceInput();
        aamDevSourceInput.setMicpower(bridge.getMicPower());
        aamDevSourceInput.setGain(bridge.getInputGain());
        aamDevSourceInput.setTypeEnum(bridge.getInputType());
        aamDevSourceInput.setBridge(bridge.getBridge());
        aamDevSourceInput.setModeEnum(bridge.getMode());
        aamDevSourceInput.setEchocanceler(bridge.getEchoCanceler());
        aamDevSource.setAamDevSourceInput(aamDevSourceInput);
    }

    /**
     * Checks only that the section for the type is present. HW_ENDPOINT is left to the later
     * steps. Any type not listed, including WEB, throws IllegalArgumentException, so getSource can
     * read a WEB source but createSource and updateSource cannot write one.
     */
    private void validateType(SourceJson streamJson) {
        Validate.notNull(streamJson.getSourceType(), "sourceType");

        if (streamJson.getSourceType() == NetspkEAamSourceType.RTP) {
            Validate.notNull(streamJson.getRtp(), "rtp");
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PLAYLIST) {
            Validate.notNull(streamJson.getPlaylist(), "playlist");
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.NET_SOURCE) {
            Validate.notNull(streamJson.getNetSource(), "netSource");
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.HW_ENDPOINT) {
            // check later
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PAGING) {
            Validate.notNull(streamJson.getVoip(), "voip");
            Validate.notNull(streamJson.getVoip().getPhoneNumber(), "voip.phoneNumber");
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.PAGING_2WAY) {
            Validate.notNull(streamJson.getVoip(), "voip");
            Validate.notNull(streamJson.getVoip().getPhoneNumber(), "voip.phoneNumber");
            Validate.notNull(streamJson.getVoip().getSpeakerMicSrcId(), "voip.speakerMicSrcId");
        } else if (streamJson.getSourceType() == NetspkEAamSourceType.INPUT) {
            Validate.notNull(streamJson.getBridge(), "bridge");
        } else {
            throw new IllegalArgumentException("SourceType " + streamJson.getSourceType() + " is not supported");
        }
    }

    /**
     * pType is used as the id of the payload-type row. The row must belong to the RTP record of
     * this stream, or the call fails with 422. The id is forced onto the JSON before mapping, so
     * the mapper cannot move the update to another row.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateSourceRtpPayload(Integer streamId, Integer pType, RtpPayloadTypeJson payloadTypeJson) {
        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        AamRtpSourcePt aamRtpSourcePt = aamRtpSourcePtDao.loadAamRtpSourcePt(pType);
        if (!aamRtpSourcePt.getSourceid().equals(aamRtpSource.getId())) {
            throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), pType, streamId));
        }
        payloadTypeJson.setId(aamRtpSourcePt.getId());
        // The mapper replaces sample format and payload type even with nulls, while codec, layout
        // and sample rate change only when codecSetting is present.
        PAYLOAD_TYPE_JSON_TO_PERS.accept(payloadTypeJson, aamRtpSourcePt);
        aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void deleteSourcePType(Integer streamId, Integer pType) {
        // Called only for its checks: the source must be RTP and must own the row. Otherwise the
        // call fails before anything is deleted.
        getAamRtpSourcePt(streamId, pType);
        aamRtpSourcePtDao.deleteAamRtpSourcePt(pType);
    }

    /**
     * payloadType is required. Any id sent by the client is cleared after mapping so that the save
     * inserts a new row. The JSON is then refilled from the saved entity, which returns the
     * generated id and a null codecSetting if the stored combination isn't recognized.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public RtpPayloadTypeJson createSourcePType(Integer streamId, RtpPayloadTypeJson payloadTypeJson) {
        Validate.notNull(payloadTypeJson.getPayloadType(), "payloadType");

        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        AamRtpSourcePt aamRtpSourcePt = new AamRtpSourcePt();
        PAYLOAD_TYPE_JSON_TO_PERS.accept(payloadTypeJson, aamRtpSourcePt);
        aamRtpSourcePt.setId(null);
        aamRtpSourcePt.setSourceid(aamRtpSource.getId());
        aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);

        AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(aamRtpSourcePt, payloadTypeJson);
        return payloadTypeJson;
    }

    @Override
    public RtpPayloadTypeJson getSourcePType(Integer streamId, Integer pTypeId) {
        AamRtpSourcePt aamRtpSourcePt = getAamRtpSourcePt(streamId, pTypeId);
        RtpPayloadTypeJson rtpPayloadTypeJson = new RtpPayloadTypeJson();
        AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(aamRtpSourcePt, rtpPayloadTypeJson);
        return rtpPayloadTypeJson;
    }

    /**
     * Loads a payload-type row and checks that it belongs to the RTP record of the given source.
     * The source type check happens first, in getAamRtpSourceByStreamId.
     */
    private AamRtpSourcePt getAamRtpSourcePt(Integer streamId, Integer pTypeId) {
        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        AamRtpSourcePt aamRtpSourcePt = aamRtpSourcePtDao.loadAamRtpSourcePt(pTypeId);
        if (!aamRtpSourcePt.getSourceid().equals(aamRtpSource.getId())) {
            throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), pTypeId, streamId));
        }
        return aamRtpSourcePt;
    }

    /**
     * Resolves a source id to its RTP record through propid. A source of any other type fails with
     * 422 AXIS_AAM_PARENT_SOURCE_NOT_RTP.
     */
    private AamRtpSource getAamRtpSourceByStreamId(Integer streamId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(streamId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.RTP) {
            throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_PARENT_SOURCE_NOT_RTP,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
        return aamRtpSourceDao.getAamRtpSource(aamDevSource.getPropid());
    }

    @Override
    public List<RtpPayloadTypeJson> getSourcePTypes(Integer streamId) {
        AamRtpSource aamRtpSource = getAamRtpSourceByStreamId(streamId);
        List<AamRtpSourcePt> aamRtpSourcePts = aamRtpSourcePtDao.loadAamRtpSourcePts(aamRtpSource.getId());
        return aamRtpSourcePts.stream()
                .map(spt -> {
                    RtpPayloadTypeJson rtpPayloadTypeJson = new RtpPayloadTypeJson();
                    AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON.accept(spt, rtpPayloadTypeJson);
                    return rtpPayloadTypeJson;
                }).toList();
    }

    /*
     * json to entity mapping
     */

    BiConsumer<SourceJson, AamDevSource> SOURCE_JSON_TO_PERS = new BiConsumer<>() {
        // An instance field, not a static one, because it needs aamCategoryDao. It copies the
        // fields common to all types, and gainOffset is stored as volume. A null category leaves
        // the stored category as it is; otherwise both the relation and categoryid are set from a
        // lookup by the category code.
        @Override
        public void accept(SourceJson streamJson, AamDevSource aamDevSource) {
            aamDevSource.setId(aamDevSource.getId());
            aamDevSource.setEnable(streamJson.isEnabled());
            aamDevSource.setName(streamJson.getName());
            aamDevSource.setVolume(streamJson.getGainOffset());
            aamDevSource.setTypeEnum(streamJson.getSourceType());

            if (streamJson.getCategory() != null) {
                AamCategory category = aamCategoryDao.getByType(streamJson.getCategory().getCode());
                aamDevSource.setAamCategory(category);
                aamDevSource.setCategoryid(category.getId());
            }
        }
    };

    /**
     * Copies the address and timing fields of an RTP stream. The port written here is overwritten
     * by both callers with the value returned by PortUtil.getValidRTPPort.
     */
    static BiConsumer<SourceTypeRtpJson, AamRtpSource> RTP_JSON_TO_PERS = (streamJson, aamRtpSource) -> {
        aamRtpSource.setDropouttime(streamJson.getDropoutTime());
        aamRtpSource.setPort(streamJson.getListeningPort());
        aamRtpSource.setMcastgroup(streamJson.getMulticastIpAddr());
        aamRtpSource.setOriginaddr(streamJson.getOriginIpAddr());
        aamRtpSource.setOriginport(streamJson.getOriginPort());
        aamRtpSource.setUsemcastgroup(streamJson.isUseMulticastIpAddr());
        aamRtpSource.setCheckorigin(streamJson.isUseOriginIpAddr());
    };

    /**
     * The codec-derived fields change only when codecSetting is present. Sample format, payload
     * type and id are always copied, including nulls.
     */
    static BiConsumer<RtpPayloadTypeJson, AamRtpSourcePt> PAYLOAD_TYPE_JSON_TO_PERS = (payloadTypeJson, aamRtpSourcePt) -> {
        aamRtpSourcePt.setAudiopropBitrate(payloadTypeJson.getBitRate());
        if (payloadTypeJson.getCodecSetting() != null) {
            aamRtpSourcePt.setAudiopropChannellayoutEnum(payloadTypeJson.getCodecSetting().getNetspkEChannelLayout());
            aamRtpSourcePt.setAudiopropCodecEnum(payloadTypeJson.getCodecSetting().getMediaEAudioCoding());
            aamRtpSourcePt.setAudiopropSamplerate(payloadTypeJson.getCodecSetting().getSampleRate());

        }
        aamRtpSourcePt.setAudiopropSampleformatEnum(payloadTypeJson.getSampleFormat());
        aamRtpSourcePt.setPayloadtype(payloadTypeJson.getPayloadType());
        aamRtpSourcePt.setId(payloadTypeJson.getId());
    };

    /**
     * Rebuilds codecSetting from the stored codec, channel layout and sample rate. A combination
     * that AudioCodecEnum.fromData rejects with IllegalArgumentException is reported as a null
     * codecSetting instead of failing the read.
     */
    static BiConsumer<AamRtpSourcePt, RtpPayloadTypeJson> AAM_RTP_SOURCE_PT_TO_RTP_PAYLOAD_TYPE_JSON = (aamRtpSourcePt, rtpPayloadTypeJson) -> {
        rtpPayloadTypeJson.setBitRate(aamRtpSourcePt.getAudiopropBitrate());
        try {
            AudioCodecEnum audioCodecEnum = AudioCodecEnum.fromData(aamRtpSourcePt.getAudiopropCodecEnum(),
                    aamRtpSourcePt.getAudiopropChannellayoutEnum(),
                    aamRtpSourcePt.getAudiopropSamplerate()
            );

            rtpPayloadTypeJson.setCodecSetting(audioCodecEnum);

        } catch (IllegalArgumentException e) {
            rtpPayloadTypeJson.setCodecSetting(null);
        }
        rtpPayloadTypeJson.setSampleFormat(aamRtpSourcePt.getAudiopropSampleformatEnum());
        rtpPayloadTypeJson.setPayloadType(aamRtpSourcePt.getPayloadtype());
        rtpPayloadTypeJson.setId(aamRtpSourcePt.getId());
    };

    /**
     * Returns the stored volume as the current gain, with the fixed class bounds as min and max.
     */
    @Override
    public GainJson getGain(Integer entityId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(entityId);

        GainJson gainJson = new GainJson();
        gainJson.setCurrentGain(aamDevSource.getVolume());

        gainJson.setMinGain(MIN_GAIN);
        gainJson.setMaxGain(MAX_GAIN);

        return gainJson;
    }

    static BiConsumer<PlaylistJson, AamPlaylist> JSON_TO_PLAYLIST_PERS = new BiConsumer<>() {
        @Override
        public void accept(PlaylistJson playlistJson, AamPlaylist playlist) {
            // Repeat is stored as a count: -1 when repeat is on, 1 when it is off.
            playlist.setRepeatcount(playlistJson.isRepeat() ? -1 : 1);
            playlist.setShuffle(playlistJson.isShuffle());

            List<PlaylistItemJson> itemsJson = playlistJson.getItems();
            // Null items leave the stored list untouched, while an empty list clears it. Items are
            // numbered 1, 51, 101, ..., so three items get 1, 51 and 101, which leaves gaps of 49
            // for later inserts.
            if (itemsJson != null) {
                List<AamPlaylistItem> items = new ArrayList<>();
                int seq = 1;
                for (PlaylistItemJson playlistItemJson : itemsJson) {
                    AamPlaylistItem aamPlaylistItem = new AamPlaylistItem();
                    PLAYLIST_ITEM_PERS_TO_JSON.accept(playlistItemJson, aamPlaylistItem);
                    // sequence not set from json but generated, to enable inserting by sequence number
                    aamPlaylistItem.setSequence(seq);
                    seq += 50;
                    items.add(aamPlaylistItem);
                }
                playlist.setItems(items);
            }
        }
    };

    /**
     * The JSON buffer is stored as delay, and the quality as the preferred quality enum.
     */
    static BiConsumer<NetSourceJson, MediaNetSource> JSON_TO_NETSOURCE_PERS = (netSourceJson, mediaNetSource) -> {
        mediaNetSource.setDelay(netSourceJson.getBuffer());
        mediaNetSource.setPrefqualityEnum(netSourceJson.getQuality());
        mediaNetSource.setUrl(netSourceJson.getUrl());
    };

    /**
     * Maps a JSON item onto an entity by copying only id and fileId. The sequence is set by the
     * caller.
     */
    static BiConsumer<PlaylistItemJson, AamPlaylistItem> PLAYLIST_ITEM_PERS_TO_JSON = (playlistItemJson, aamPlaylistItem) -> {
        aamPlaylistItem.setId(playlistItemJson.getId());
        aamPlaylistItem.setFileid(playlistItemJson.getFileId());
    };

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void setGain(Integer entityId, GainJson gainJson) {
        // A null gain passes both bounds checks. The entity sent to the DAO holds only the id and
        // the volume, not a full row loaded from the database.
        Integer currentGain = gainJson.getCurrentGain();
        if (currentGain != null && currentGain < MIN_GAIN) {
            throw new IllegalArgumentException("Gain too low");
        }
        if (currentGain != null && currentGain > MAX_GAIN) {
            throw new IllegalArgumentException("Gain too high");
        }

        AamDevSource aamDevSource = new AamDevSource();
        aamDevSource.setId(entityId);
        aamDevSource.setVolume(currentGain);

        aamDevSourceDao.updateAamDevSource(aamDevSource);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void deletePlaylistItem(Integer sourceId, Integer itemId) {
        // The ownership check runs first. Remaining items keep their sequence numbers, so gaps are
        // left behind.
        AamPlaylistItem aamPlaylistItem = fetchPlaylistItem(sourceId, itemId);
        aamPlaylistItemDao.deleteItem(aamPlaylistItem);
    }

    @Override
    public PlaylistItemJson getPlaylistItem(Integer sourceId, Integer itemId) {
        AamPlaylistItem aamPlaylistItem = fetchPlaylistItem(sourceId, itemId);
        return SourceUtil.itemToJson(aamPlaylistItem);
    }

    /**
     * The source must be a playlist, and the item's playlist id must equal the source's propid.
     * Either failure is a 422 with its own error code.
     */
    private AamPlaylistItem fetchPlaylistItem(Integer sourceId, Integer itemId) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_SOURCE_NOT_PLAYLIST,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), sourceId));
        }

        AamPlaylistItem aamPlaylistItem = aamPlaylistItemDao.getItem(itemId);

        if (aamPlaylistItem.getPlaylistid().intValue() != aamDevSource.getPropid().intValue()) {
            throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_ITEM_NOT_PART_OF_SOURCE,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), itemId, sourceId));
        }
        return aamPlaylistItem;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public PlaylistItemBitJson addPlaylistItem(Integer sourceId, PlaylistItemBitJson playlistItemBitJson) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new IllegalArgumentException("source " + sourceId + " is not a playlist");
        }

        // The library item's library must have the same category code as the source. For example,
        // an item from a library of another category is rejected with IllegalArgumentException.
        Integer category = aamDevSource.getAamCategory().getType();

        AamLibraryItem aamLibraryItem = aamLibraryItemDao.findItemWithLibraryById(playlistItemBitJson.getLibraryItemId());

        if (!Objects.equals(aamLibraryItem.getAamLibrary().getCategory(), category)) {
            throw new IllegalArgumentException("Playlist has category " + category + " but the item has category " + aamLibraryItem.getAamLibrary().getCategory());
        }

        // The new sequence is the current maximum plus 50, or 1 for an empty playlist. With
        // sequences 1, 51 and 101 the new item gets 151, so repeated single adds keep appending at
        // the end.
        List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getAamPlaylist().getId());

        // we set sequence number as max + 50, repeteadly calling bit requests means
        // insertion to the back of the list, but subsequent orders can insert by sequence number
        int seq = playlistItems.stream()
                .mapToInt(AamPlaylistItemBase::getSequence)
                .map(sq -> sq + 50)
                .max().orElse(1);

        AamPlaylistItem aamPlaylistItem = new AamPlaylistItem();
        aamPlaylistItem.setSequence(seq);
        aamPlaylistItem.setFileid(playlistItemBitJson.getLibraryItemId());
        aamPlaylistItem.setPlaylistid(aamDevSource.getPropid());

        aamPlaylistItem = aamPlaylistItemDao.addItem(aamDevSource.getPropid(), aamPlaylistItem);

        playlistItemBitJson.setId(aamPlaylistItem.getId());
        return playlistItemBitJson;
    }

    /**
     * Inserts a batch of library items after the item named as predecessor. The existing items are
     * sorted by sequence and split into head, the predecessor and tail, and the new items go
     * between the predecessor and tail. For example, A, B, C with predecessor B and new X, Y gives
     * A, B, X, Y, C. A null predecessor puts the new items first, and an id that isn't found
     * appends them at the end.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public PlaylistItemPackJson addPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new IllegalArgumentException("source " + sourceId + " is not a playlist");
        }

        List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getAamPlaylist().getId());
        // sequence order is used for evaluating predecessor
        playlistItems.sort(Comparator.comparingInt(AamPlaylistItemBase::getSequence));

        List<AamPlaylistItem> itemsToAdd = new ArrayList<>();
        for (PlaylistItemBitJson playlistItemBitJson : playlistItemPackJson.getPlaylistItems()) {
            AamPlaylistItem aamPlaylistItem = new AamPlaylistItem();
            aamPlaylistItem.setFileid(playlistItemBitJson.getLibraryItemId());
            aamPlaylistItem.setPlaylistid(aamDevSource.getAamPlaylist().getId());
            itemsToAdd.add(aamPlaylistItem);
        }

        // explode list of playlistitems into 3 parts
        // head where items are ordered part of a sub order of predecessor order
        Integer predId = playlistItemPackJson.getPredecessor();
        // With a null predId, takeWhile stops at once and head is empty. With an id not in the
        // list, head takes every item, pred is empty, and the skip leaves tail empty.
        List<AamPlaylistItem> head = playlistItems.stream()
                .takeWhile(item -> predId != null && !item.getId().equals(predId))
                .toList();
        // pred - single item later in sequence
        List<AamPlaylistItem> pred = playlistItems.stream()
                .filter(item -> item.getId().equals(predId))
                .toList();
        // tail - everything after pred, can be ordered arbitrarily
        List<AamPlaylistItem> tail = playlistItems.stream()
                .skip(head.size() + pred.size())
                .toList();

        // New items are inserted after pred, between head and pred on one side and tail on the
        // other. Head, pred and tail together are the existing items in sequence order, so
        // existing items keep their order relative to each other.
        List<AamPlaylistItem> allItems = Stream.of(head, pred, itemsToAdd, tail)
                .flatMap(Collection::stream)
                .toList();
        // here the eventual sequence indexes are set
        for (int i = 0; i < allItems.size(); i++) {
            AamPlaylistItem item = allItems.get(i);
            item.setSequence(i + 1);
            aamPlaylistItemDao.saveItem(item);
        }
        List<PlaylistItemBitJson> remapPlaylistItemsToJson = remapPlaylistItemsToJson(itemsToAdd);
        PlaylistItemPackJson response = new PlaylistItemPackJson();
        response.setPredecessor(playlistItemPackJson.getPredecessor());
        response.setPlaylistItems(remapPlaylistItemsToJson);
        return response;
    }

    /**
     * Moves the listed items right after the predecessor. Moved items keep their current relative
     * order, not the order in the request, and ids not in the playlist are ignored. For example,
     * A, B, C, D with D moved after A gives A, D, B, C. If the predecessor is itself being moved,
     * it isn't among the remaining items, so the moved items go to the end.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void orderPlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson) {
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST) {
            throw new IllegalArgumentException("source " + sourceId + " is not a playlist");
        }
        Set<Integer> itemsToMoveIds = playlistItemPackJson.getPlaylistItems().stream()
                .map(PlaylistItemBitJson::getId)
                .collect(Collectors.toSet());

        List<AamPlaylistItem> playlistItems = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getAamPlaylist().getId());
        // sequence order order is used for evaluating predecessor
        playlistItems.sort(Comparator.comparingInt(AamPlaylistItemBase::getSequence));

        Map<Boolean, List<AamPlaylistItem>> listMap = playlistItems.stream()
                .collect(Collectors.partitioningBy(item -> itemsToMoveIds.contains(item.getId())));

        // moved items
        List<AamPlaylistItem> itemsToMove = listMap.get(true);
        // remaining items (part of original list but not moved)
        List<AamPlaylistItem> itemsToStay = listMap.get(false);

        // explode list of playlistitems into 3 parts for moved items evaluation
        // head part of a sub order of pred order, is before moved items
        Integer predId = playlistItemPackJson.getPredecessor();
        List<AamPlaylistItem> head = itemsToStay.stream()
                .takeWhile(item -> predId != null && !item.getId().equals(predId))
                .toList();
        // pred - single item later in sequence
        List<AamPlaylistItem> pred = itemsToStay.stream()
                .filter(item -> item.getId().equals(predId))
                .toList();
        // tail - everything after pred, can be ordered arbitrarily
        List<AamPlaylistItem> tail = itemsToStay.stream()
                .skip(head.size() + pred.size())
                .toList();

        // insert pred and moved between head and tail
        List<AamPlaylistItem> allItems = Stream.of(head, pred, itemsToMove, tail)
                .flatMap(Collection::stream)
                .toList();
        // here the sequence indexes are set
        for (int i = 0; i < allItems.size(); i++) {
            // As with adds, every item is saved with a dense sequence from 1, so the earlier gaps
            // of 50 disappear after a reorder.
            AamPlaylistItem item = allItems.get(i);
            item.setSequence(i + 1);
            aamPlaylistItemDao.saveItem(item);
        }
    }


    /**
     * Copies the id and file id of each item into the JSON form used for add responses.
     */
    private List<PlaylistItemBitJson> remapPlaylistItemsToJson(List<AamPlaylistItem> reorderedPlaylistItems) {
        List<PlaylistItemBitJson> result = new ArrayList<>();
        for (AamPlaylistItem aamPlaylistItem : reorderedPlaylistItems) {
            PlaylistItemBitJson playlistItemBitJson = new PlaylistItemBitJson();
            playlistItemBitJson.setId(aamPlaylistItem.getId());
            playlistItemBitJson.setLibraryItemId(aamPlaylistItem.getFileid());
            result.add(playlistItemBitJson);
        }
        return result;
    }


    /**
     * Each item must belong to the playlist of the source, otherwise the request fails with 422.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void deletePlaylistItems(Integer sourceId, PlaylistItemPackJson playlistItemPackJson) {
        List<PlaylistItemBitJson> playlistItems = playlistItemPackJson.getPlaylistItems();
        for (PlaylistItemBitJson playlistItemBitJson : playlistItems) {
            // fetchPlaylistItem reloads and checks the source for each item. The first item that
            // doesn't belong to the playlist stops the loop with a 422.
            aamPlaylistItemDao.deleteItem(fetchPlaylistItem(sourceId, playlistItemBitJson.getId()));
        }
    }


    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void addMediaHw(Integer sourceId, Integer mediaHwId) {
        // Only hardware-endpoint sources accept binds. The node id is taken from the endpoint
        // record, not from the caller, and no duplicate check is made before saving.
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.HW_ENDPOINT) {
            throw new IllegalArgumentException("source " + sourceId + " is not a media hw");
        }

        MediaHwEndpoint mediaHwEndpoint = mediaHwEndpointDao.getMedia(mediaHwId);

        MediaHwEndpointBind mediaHwEndpointBind = new MediaHwEndpointBind();
        mediaHwEndpointBind.setEndpointid(mediaHwId);
        mediaHwEndpointBind.setNodeid(mediaHwEndpoint.getNodeid());
        mediaHwEndpointBind.setObjectid(sourceId);
        mediaHwEndpointBind.setObjecttype(MediaEHwEndpointBindType.AAM_DEV_SOURCE.getCode());
        mediaHwEndpointBindDao.save(mediaHwEndpointBind);
    }


    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void removeMediaHw(Integer sourceId, Integer mediaHwId) {
        // Removes the bind for this source and endpoint pair directly, without loading or
        // type-checking the source.
        mediaHwEndpointBindDao.removeBind(sourceId, mediaHwId);
    }

    @Override
    public List<AamAudioProfileJson> getAudioProfiles(Boolean nonPcm) {
        // The nonPcm flag is passed to the DAO unchanged, and each profile is reduced to its id
        // and name.
        List<AamAudioProfile> profiles = aamAudioProfileDao.getProfiles(nonPcm);
        return profiles.stream().map(this::profileToJson).toList();
    }

    private AamAudioProfileJson profileToJson(AamAudioProfile aamAudioProfile) {
        AamAudioProfileJson aamAudioProfileJson = new AamAudioProfileJson();
        aamAudioProfileJson.setId(aamAudioProfile.getId());
        aamAudioProfileJson.setName(aamAudioProfile.getName());
        return aamAudioProfileJson;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void cleanNetSourceEntries(Integer sourceId) {
        // Net-source entries are keyed by the source's propid, not its id. After this, getSource
        // reports played as false and no bitrate.
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(sourceId);
        mediaNetSourceEntryDao.deleteAllWithSourceId(aamDevSource.getPropid());
    }

    /**
     * Reads the zone and sink assignments of one category. Each row is enriched through a full
     * getSource call. The preceding id is then cleared wherever the priority group changes from
     * the previous row, so the first row of each group has no predecessor; the very first row
     * keeps its value.
     */
    @Override
    public List<ZoneSourceGlobJson> getSourcesWithPriority(NetspkEAamSourceCategory category, List<NetspkEAamZoneType> zoneTypes) {
        ZoneSourceGlobMapper mapper = new ZoneSourceGlobMapper();

        List<ZoneSourceGlobJson> sources = aamPropSourceDao.findZoneAndDevSinkSourcesGlobal(category.getCode(), zoneTypes)
                .stream()
                .map(ps -> mapper.asJson(ps, getSource(ps.getSourceId())))
                .toList();

        for (int i = 1; i < sources.size(); i++) {
            if (sources.get(i - 1).getPriorityGroup() != sources.get(i).getPriorityGroup()) {
                sources.get(i).setPrecedingId(null);
            }
        }

        return sources;
    }

    /**
     * srcId is a prop-source id, not a source id, and an unknown id gives 400. Exactly one of
     * priorityGroup and precedingId must be given, and the prop must belong to a zone or a device
     * sink.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void changeSourcePriority(int srcId, SourcePriorityGroup priorityGroup, Integer precedingId) {
        log.debug("Changing priority of source {} to priority group {} or preceding ID={}", srcId, priorityGroup, precedingId);

        AamPropSource propSource = aamPropSourceDao.findById(srcId).orElseThrow(
                () -> new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_SOURCE_NOT_EXISTS, BAD_REQUEST.value(), srcId))
        );
        AamDevSource aamSource = aamDevSourceDao.getAamDevSource(propSource.getSourceid());
        AamProp aamProp = aamPropDao.loadPropById(propSource.getPropid());
        propSource.setSource(aamSource);
        propSource.setAamProp(aamProp);

        new Validator("Source priority change")
                .check(!Objects.isNull(priorityGroup) || !Objects.isNull(precedingId), "",
                        "Only one query parameter (either priorityGroup, or precedingId) may be NULL")
                .check(!Objects.nonNull(priorityGroup) || !Objects.nonNull(precedingId), "",
                        "One of the query parameters must be NULL (either priorityGroup, or precedingId)")
                .check(Arrays.asList(NetspkEAamPropType.ZONE.getCode(), NetspkEAamPropType.DEV_SINK.getCode()).contains(propSource.getAamProp().getObjecttype()), "",
                        "This prop source is not assigned to a zone.")
                .throwExceptionIfFailed(BAD_REQUEST);

        // The category code drives the halving path, while the priority-group path uses the enum
        // of the same category. Both therefore follow the source's own category, unlike zone
        // assignment, which always uses PAGING.
        Integer categoryCode = propSource.getSource().getAamCategory().getType();
        if (Objects.nonNull(priorityGroup)) {
            Integer newPriority = sourcePriorityGroupService.newPriority(priorityGroup,
                    aamSource.getAamCategory().getTypeEnum()
            );
            propSource.setPriority(newPriority);
        } else {
            // Halving places the source between precedingId and the next priority. When there's no
            // room, the group of the current priority is renumbered and the halving tried once
            // more. If that also fails, the group is renumbered again and the call ends with 503
            // AXIS_AAM_PRIORITIES_RENUMBERED.
            PriorityComputationResult priorityComputationResult = sourcePriorityGroupService.computePriorityByHalving(precedingId, categoryCode);
            if (priorityComputationResult.isNeedsRecompute()) {
                // priority groups too dense, where priority between priorities cannot be computed => recompute already existing priorities
                priorityGroup = priorityGroup(propSource.getPriority());
                sourcePriorityGroupService.renumberPriorities(categoryCode, priorityGroup);
                priorityComputationResult = sourcePriorityGroupService.computePriorityByHalving(precedingId, categoryCode);

                if (priorityComputationResult.isNeedsRecompute()) {
                    // there is still no enough space to compute priority => recompute already existing priorities again
                    // and return error
                    priorityGroup = priorityGroup(propSource.getPriority());
                    sourcePriorityGroupService.renumberPriorities(categoryCode, priorityGroup);
                    throw new AxisErrorException(prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_PRIORITIES_RENUMBERED,
                            SERVICE_UNAVAILABLE.value()));
                }
            }
            propSource.setPriority(priorityComputationResult.getNewPriority());
        }

        aamPropSourceDao.createOrUpdateAamPropSource(propSource);
        log.info("Priority of source {} changed to priority group {} or preceding ID={}", srcId, priorityGroup, precedingId);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void assignToZone(int sourceId, SourceZoneJson sourceZone) {
        assignSourceToZones(sourceId, sourceZone.getSourceZonePriority());
    }

    /**
     * A null list means leave the assignments as they are, while an empty list removes every
     * existing zone assignment. Zones missing from the list are deleted. Each listed zone then
     * gets its ZONE prop (404 if missing) and a PAGING-category priority from its group, and its
     * prop-source is updated if one exists or created if not. A zone id repeated in the list
     * updates the same row twice.
     */
    private void assignSourceToZones(int sourceId, List<SourceZonePriorityJson> sourceZonePriorityJsons) {
        if (sourceZonePriorityJsons != null) {
            List<Integer> existingZoneIds = getSourceZones(sourceId).getSourceZonePriority().stream()
                    .map(SourceZonePriorityJson::getZoneId)
                    .toList();

            List<Integer> receivedZoneIds = sourceZonePriorityJsons.stream().map(SourceZonePriorityJson::getZoneId).toList();
            for (int zoneId : existingZoneIds) {
                if (!receivedZoneIds.contains(zoneId)) {
                    aamPropSourceDao.delete(sourceId, zoneId);
                }
            }

            for (SourceZonePriorityJson szp : sourceZonePriorityJsons) {
                int zoneId = szp.getZoneId();
                int propId = checkPropAndGetId(zoneId);

                Integer priority = sourcePriorityGroupService.newPriority(szp.getPriorityGroup(), NetspkEAamSourceCategory.PAGING);

                AamPropSource aamPropSource = new AamPropSource();
                List<AamPropSource> aamPropSourceList = aamPropSourceDao.findByDevSourceAndProp(sourceId, propId);
                if (!aamPropSourceList.isEmpty()) {
                    aamPropSource = aamPropSourceList.getFirst();
                    aamPropSource.setPriority(priority);
                } else {
                    aamPropSource.setSourceid(sourceId);
                    aamPropSource.setPropid(propId);
                    aamPropSource.setPriority(priority);
                }
                int id = aamPropSourceDao.createOrUpdateAamPropSource(aamPropSource);
                log.info("Zone source assignment id={} created for zone {}", id, zoneId);
            }
        }
    }

    @Override
    public SourceZoneJson getSourceZones(int sourceId) {
        // Stored priorities are reduced to their priority group, so two priorities in the same
        // group read back the same. equalsContentZones compares at group level.
        List<SourceZonePriorityRaw> sourceZonePriorityRaws = aamPropSourceDao.findSourceZones(sourceId);
        SourceZoneJson sourceZoneJson = new SourceZoneJson();

        List<SourceZonePriorityJson> sourceZonePriorityJsonList = new ArrayList<>();

        for (SourceZonePriorityRaw raw : sourceZonePriorityRaws) {
            SourceZonePriorityJson sourceZonePriorityJson = new SourceZonePriorityJson();
            sourceZonePriorityJson.setZoneId(raw.getZoneId());
            sourceZonePriorityJson.setPriorityGroup(priorityGroup(raw.getPriority()));

            sourceZonePriorityJsonList.add(sourceZonePriorityJson);
        }

        sourceZoneJson.setSourceZonePriority(sourceZonePriorityJsonList);

        return sourceZoneJson;
    }

    @Override
    public List<String> getNumbers() {
        // Returns every number known to the router number DAO, not just those of paging sources.
        return cctRouterNumberDao.findAllNumbers();
    }

    /**
     * Applies a JSON merge patch to the current JSON view, then marks as dirty only the fields
     * present in the patch body, including those under voip. updateSource then acts on
     * contentZones and announcement settings only when the patch names them. An invalid port in
     * the merged result gives 422 before anything is written.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(
            retryFor = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void mergeSource(int sourceId, JsonMergePatch mergePatch) {
        SourceJson sourceJson = getSource(sourceId);
        SourceJson sourceMerged = applyMergeToSource(mergePatch, sourceJson);
        try {
            byte[] body = DirtyFieldsUtil.getUpdatedBodyWithDirtyFields(mergePatch.toJsonValue().toString().getBytes(), SourceJson.class);
            SourceJson dirtySource = objectMapper.readValue(body, SourceJson.class);
            sourceMerged.setDirtyFields(dirtySource.getDirtyFields());
            // voip dirty fields are copied only when the patch contains voip. The merged view then
            // has a voip object, so getVoip() is non-null.
            if (dirtySource.getVoip() != null) {
                sourceMerged.getVoip().setDirtyFields(dirtySource.getVoip().getDirtyFields());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (!sourceMerged.isValidPort()) {
            throw new AxisErrorException(prepareAxisErrorResponse(GeneralExceptionCodes.PORT_INVALID,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
        updateSource(sourceId, sourceMerged);
    }

    /**
     * Looks up the ZONE prop of a zone. A zone without one fails with 404
     * AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND.
     */
    private int checkPropAndGetId(int zoneId) {
        return aamPropDao.findByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode())
                .map(AamPropBase::getId)
                .orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(
                        ZoneExceptionCodes.AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND,
                        NOT_FOUND.value(),
                        zoneId
                )));
    }

    /**
     * Round-trips through javax.json: the current JSON is converted to a structure, the patch is
     * applied, and the result is converted back. An IllegalArgumentException from either
     * conversion or from the patch becomes a 400.
     */
    private SourceJson applyMergeToSource(JsonMergePatch mergePatch, SourceJson sourceJson) {
        try {
            JsonValue merged = mergePatch.apply(objectMapper.convertValue(sourceJson, JsonStructure.class));
            return objectMapper.convertValue(merged, SourceJson.class);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "JSON Merge Patch processing failed for a source", e);
        }
    }

    /**
     * A port counts as used if any RTP source or SIP stack config has it, or if it lies in an RTP
     * interface's inclusive UDP range. With a range of 10000–20000, both 10000 and 20000 count as
     * used.
     */
    private boolean isPortUsed(int udpSourcePort) {
        return !aamRtpSourceDao.getByPort(udpSourcePort).isEmpty() ||
                !sipStackCfgDao.getByUdpPort(udpSourcePort).isEmpty() ||
                mediaRtpInterfaceDao.getAll().stream().anyMatch(rtpInterface ->
                        udpSourcePort >= rtpInterface.getUdpfrom() && udpSourcePort <= rtpInterface.getUdpto());
    }
}
