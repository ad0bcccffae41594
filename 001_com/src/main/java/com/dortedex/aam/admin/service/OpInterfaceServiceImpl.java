/*
 * Operator paging: ad-hoc web "speak"/"call" sources and server-file playback, each run on a
 * PAGING zone that groups physical zones, plus saved shortcuts that are non-temporary PAGING zones
 * built by the same helpers. Every create path goes getSite, then prepareZone (new zone, prop,
 * binds, temporary record) or updateZone (existing shortcut zone), then a source attached to the
 * zone's prop with a free priority slot. Listing maps web endpoints to JSON and derives busy zones
 * and sinks from configured web sources and live sessions. The class is read-only transactional by
 * default, and the writing methods override that with @Transactional.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.FileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.OpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.OpInterfaceTypesEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.OpInterfaceWrapJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.PlayFileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.opinterface.ShortcutJson;
import com.dortedex.aam.admin.db.model.base.AamZoneBindBase;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.enums.OperatorInterfaceShortcutType;
import com.dortedex.aam.admin.error.LibraryExceptionCodes;
import com.dortedex.aam.admin.error.OpIfcShortcutExceptionCodes;
import com.dortedex.aam.admin.error.OperateExceptionCodes;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionStatus;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionUtil;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionsDaos;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionsService;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamWebEndpointDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.SinstatDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.LibraryUtil;
import com.dortedex.aam.admin.util.MaintenanceUtil;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.visualprofile.TextSourceUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTextSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneSubtype;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;

import jakarta.annotation.PostConstruct;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The ConstructorProperties names must follow the declaration order of the final fields, because
 * Lombok builds the constructor from them in that order; audioSessionsDaos is not final, so it is
 * left out and filled in init.
 */
@Slf4j
@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor(onConstructor_ = {@ConstructorProperties({"aamSiteDao", "aamZoneDao", "aamPropDao", "aamPropCategoryDao", "aamCategoryDao", "aamZoneBindDao", "aamWebEndpointDao", "aamDevSourceDao", "aamPropSourceDao", "aamDevSinkDao", "aamTemporaryDao", "dbItfActiveInstancesDao", "aamPlaylistDao", "aamPlaylistItemDao", "aamLibraryItemDao", "aamDevSinkStatDao", "aamZoneSinkDao", "aamUserDao", "aamSessionDao", "aamDevDao", "aamTextSourceDao", "aamMaintenanceDao"})})
public class OpInterfaceServiceImpl implements OpInterfaceService {
    // Format for generated names: playback playlists get the first file's title, e.g. "Paging
    // interface - Intro", and web sources get "Call" or "Speak", e.g. "Paging interface - Speak".
    private static final String OPERATOR_INTERFACE = "Paging interface - %s";
    // Name given to zones made by ad-hoc requests; shortcuts use the shortcut name instead.
    private static final String TEMP_ZONE_NAME = "Selected zones";
    private final AamSiteDao aamSiteDao;
    private final AamZoneDao aamZoneDao;
    private final AamPropDao aamPropDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamWebEndpointDao aamWebEndpointDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamTemporaryDao aamTemporaryDao;
    private final DbItfActiveInstancesDao dbItfActiveInstancesDao;
    private final AamPlaylistDao aamPlaylistDao;
    private final AamPlaylistItemDao aamPlaylistItemDao;
    private final AamLibraryItemDao aamLibraryItemDao;
    private final SinstatDao aamDevSinkStatDao;
    // Null until init runs; every playback and status path reads it, so it must not be used during
    // construction.
    private AudioSessionsDaos audioSessionsDaos;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamUserDao aamUserDao;
    private final AamSessionDao aamSessionDao;
    private final AamDevDao aamDevDao;
    private final AamTextSourceDao aamTextSourceDao;
    private final AamMaintenanceDao aamMaintenanceDao;

    // Runs after injection, so each DAO passed here is already set when the bundle is built.
    @PostConstruct
    public void init() {
        audioSessionsDaos = new AudioSessionsDaos(aamPlaylistDao, aamDevSourceDao, aamDevSinkDao, aamPlaylistItemDao, aamCategoryDao, aamLibraryItemDao, aamZoneDao, aamPropSourceDao, aamDevSinkStatDao, aamTextSourceDao, aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
    }

    // Builds a temporary zone with no description, and returns the same request object, which the
    // helper has filled with srcId and srcName and whose zoneIds or devSourceId it may have
    // cleared.
    @Override
    @Transactional
    public OpInterfaceJson createWebSource(OpInterfaceJson opInterfaceJson) {
        createWebSource(opInterfaceJson, TEMP_ZONE_NAME, null, true, null);
        return opInterfaceJson;
    }

    // Builds a temporary zone and playlist, then sends PLAY to that zone's source session; the
    // returned zone id is the handle that stopPlayServerFile and statusPlayServerFile expect.
    @Override
    @Transactional
    public Integer playServerFile(PlayFileJson playFileJson) {

        AamZone aamZone = prepareServerFile(playFileJson, TEMP_ZONE_NAME, null, true, null);

        MaintenanceUtil.runPropSourceSessionCommand(aamZone, NetspkEAamSessionCommand.PLAY, aamMaintenanceDao, aamUserDao);
        return aamZone.getId();
    }

    // Used both for ad-hoc playback (temporary true, shortcutZone null) and for shortcuts
    // (temporary false, possibly with an existing zone to reuse). Validate.notEmptyList runs first
    // so that getFirst below always has an element.
    private AamZone prepareServerFile(PlayFileJson playFileJson, String zoneName, String description, boolean temporary, AamZone shortcutZone) {
        Validate.notEmptyList(playFileJson.getFileIds(), "fileIds");
        AamSite site = getSite();
        String tmpPlaylistName;
        try {
            // Only the first file id names the playlist; any failure here, including a non-numeric
            // id rejected by Integer.valueOf, is reported as file-not-found for that id. With no
            // stored title the name falls back to one derived from the path.
            AamLibraryItem aamLibraryItem = audioSessionsDaos.getAamLibraryItemDao().findById(Integer.valueOf(playFileJson.getFileIds().getFirst()));
            tmpPlaylistName = String.format(OPERATOR_INTERFACE, (aamLibraryItem.getTitle() != null ? aamLibraryItem.getTitle() : LibraryUtil.getFileTitle(aamLibraryItem.getPath())));
        } catch (Exception e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), new Object[]{playFileJson.getFileIds().getFirst()}));
        }

        // A shortcut zone is reused through updateZone with temporary false, so its zones are not
        // filtered for calls already in progress; otherwise a fresh zone is made.
        AamZone tempZone = (shortcutZone != null ? updateZone(shortcutZone, description, playFileJson.getZoneIds(), NetspkEAamZoneSubtype.PAGING_FILE, SourcePriorityGroup.HIGH_OPERATOR_FILE, false) : prepareZone(playFileJson.getZoneIds(), site, zoneName, description, NetspkEAamZoneSubtype.PAGING_FILE, SourcePriorityGroup.HIGH_OPERATOR_FILE, temporary));
        AudioSessionUtil.playAudioSessionFile(tmpPlaylistName, tempZone, playFileJson, temporary, AudioSessionsService.apiDefaultCategory, audioSessionsDaos);
        return tempZone;
    }

    // An unknown id or one of a different type is ignored silently, unlike statusPlayServerFile,
    // which answers 404 for the same lookup.
    @Override
    @Transactional
    public void stopPlayServerFile(Integer tmpZoneId) {
        Optional<AamZone> zoneOpt = aamZoneDao.findByIdAndType(tmpZoneId, NetspkEAamZoneType.PAGING, true);
        zoneOpt.ifPresent(zone -> MaintenanceUtil.runPropSourceSessionCommand(zone, NetspkEAamSessionCommand.STOP, aamMaintenanceDao, aamUserDao));
    }

    // Looks up the zone with the same flag as stopPlayServerFile and reports the session status of
    // its PAGING-category source.
    @Override
    public AudioSessionStatus statusPlayServerFile(Integer tmpZoneId) {
        Optional<AamZone> zoneOpt = aamZoneDao.findByIdAndType(tmpZoneId, NetspkEAamZoneType.PAGING, true);
        if (zoneOpt.isPresent()) {
            return AudioSessionUtil.getAudioSessionStatus(zoneOpt.get(), null, audioSessionsDaos, NetspkEAamSourceCategory.PAGING);
        } else {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{tmpZoneId}));
        }
    }

    // Builds the list in layers: configured web sources first, then busy zones and sinks implied
    // by those sources, then more from sessions of input, paging and temporary sources, and
    // finally the set of zones with active paging sessions.
    @Override
    public OpInterfaceWrapJson listWebSources() {
        List<AamWebEndpoint> aamWebEndpoints = aamWebEndpointDao.getAamWebEndpointsWithPropSrc(NetspkEAamSourceType.WEB.getCode());
        OpInterfaceWrapJson opInterfaceWrapJson = new OpInterfaceWrapJson();
        List<OpInterfaceJson> opInterfaceJsons = toJson(aamWebEndpoints);
        opInterfaceWrapJson.setOpInterfaces(opInterfaceJsons);
        addBusy(opInterfaceWrapJson);
        // Sessions are kept when their source is INPUT, PAGING or PAGING_2WAY, or when it is
        // registered as temporary; addBusyFromSession then handles each of these cases separately.
        aamSessionDao.getAll().stream().filter(aamSession -> List.of(NetspkEAamSourceType.INPUT, NetspkEAamSourceType.PAGING, NetspkEAamSourceType.PAGING_2WAY).contains(aamSession.getAamDevSource().getTypeEnum()) || AamTemporaryUtil.isTemporarySource(aamSession.getAamDevSource(), aamTemporaryDao)).forEach(aamSession -> addBusyFromSession(opInterfaceWrapJson, aamSession));
        // Collected into a set, so several sessions on one zone give a single id.
        opInterfaceWrapJson.setActivePagingZones(aamSessionDao.getSessionsWithPagingZones().stream().map(aamSession -> aamSession.getAamProp().getAamZone().getId()).collect(Collectors.toSet()));
        return opInterfaceWrapJson;
    }

    // The first lookup only proves that the id exists and is a WEB source, giving a 404 otherwise;
    // the second loads the source with its prop sources, and the first of them supplies the prop.
    @Override
    public OpInterfaceJson getWebSource(int srcId) {
        aamDevSourceDao.findByIdAndType(srcId, NetspkEAamSourceType.WEB).orElseThrow(() -> new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_WEB_SOURCE_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{srcId})));
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(srcId);
        return toJson(aamDevSource, aamDevSource.getAamPropSources().getFirst().getAamProp());
    }

    // Deletes the zone the source plays into, when its prop points at a zone, and then the source
    // itself. Only NoRecordException becomes a 404; getFirst on an empty prop-source list throws
    // NoSuchElementException, which passes through unchanged.
    @Override
    @Transactional
    public void deleteWebSource(int srcId) {
        try {
            AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(srcId);
            AamPropSource aamPropSource = aamPropSourceDao.findByDevSource(aamDevSource.getId()).getFirst();
            AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
            if (NetspkEAamPropType.ZONE.getCode() == aamProp.getObjecttype()) {
                AamZone zoneToDelete = aamZoneDao.getAamZone(aamProp.getObjectid());
                aamZoneDao.deleteZone(zoneToDelete.getId());
            }
            aamDevSourceDao.deleteAamDevSource(srcId);
        } catch (NoRecordException ex) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_WEB_SOURCE_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{srcId}));
        }
    }

    // Both branches build a non-temporary zone named after the shortcut, and in both the zone id
    // becomes the shortcut id.
    @Override
    @Transactional
    public ShortcutJson createShortcut(ShortcutJson shortcutJson) {
        Integer id;
        if (shortcutJson.getType().equals(OperatorInterfaceShortcutType.PLAY_FILE)) {
            id = prepareServerFile(shortcutJson.getPlayFile(), shortcutJson.getName(), shortcutJson.getDescription(), false, null).getId();
        } else {
            id = createWebSource(shortcutJson.getWebSource(), shortcutJson.getName(), shortcutJson.getDescription(), false, null);
        }
        shortcutJson.setId(id);
        return shortcutJson;
    }

    // A shortcut is a PAGING zone found with the flag false, the same lookup the update, delete
    // and play methods use.
    @Override
    public ShortcutJson getShortcut(int id) {
        Optional<AamZone> shortcutOpt = aamZoneDao.findByIdAndType(id, NetspkEAamZoneType.PAGING, false);
        if (shortcutOpt.isPresent()) {
            return prepareShortcutResponse(shortcutOpt.get());
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OpIfcShortcutExceptionCodes.AXIS_AAM_SHORTCUT_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{id}));
    }

    // Lists every PAGING zone by type and sorts the converted shortcuts by name.
    @Override
    public List<ShortcutJson> listShortcuts() {
        List<AamZone> shortcuts = aamZoneDao.listByType(NetspkEAamZoneType.PAGING);
        return shortcuts.stream().map(this::prepareShortcutResponse).sorted(Comparator.comparing(ShortcutJson::getName)).toList();
    }

    // Renames the zone, deletes its current source, then rebuilds through the same helper as
    // creation with the existing zone, so the id stays the same; the answer is read back through
    // getShortcut to show what was stored.
    @Override
    @Transactional
    public ShortcutJson updateShortcut(int id, ShortcutJson shortcutJson) {
        Optional<AamZone> shortcutOpt = aamZoneDao.findByIdAndType(id, NetspkEAamZoneType.PAGING, false);
        if (shortcutOpt.isPresent()) {
            AamZone shortcutZone = shortcutOpt.get();
            shortcutZone.setName(shortcutJson.getName());
            aamZoneDao.save(shortcutZone);
            // A shortcut saved without a source (see prepareShortcutResponse) has no prop source,
            // so the null checks keep this step optional.
            if (shortcutZone.getAamProp().getAamPropSource() != null && shortcutZone.getAamProp().getAamPropSource().getSource() != null) {
                AamDevSource aamDevSource = shortcutZone.getAamProp().getAamPropSource().getSource();
                aamDevSourceDao.deleteAamDevSource(aamDevSource.getId());
            }
            if (shortcutJson.getType().equals(OperatorInterfaceShortcutType.PLAY_FILE)) {
                prepareServerFile(shortcutJson.getPlayFile(), shortcutJson.getName(), shortcutJson.getDescription(), false, shortcutZone);
            } else {
                createWebSource(shortcutJson.getWebSource(), shortcutJson.getName(), shortcutJson.getDescription(), false, shortcutZone);
            }
            return getShortcut(id);
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OpIfcShortcutExceptionCodes.AXIS_AAM_SHORTCUT_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{id}));
    }

    // Deleting the zone is the whole operation; the zone is checked first only so that an unknown
    // id gives a 404.
    @Override
    @Transactional
    public void deleteShortcut(int id) {
        Optional<AamZone> shortcutOpt = aamZoneDao.findByIdAndType(id, NetspkEAamZoneType.PAGING, false);
        if (shortcutOpt.isPresent()) {
            aamZoneDao.deleteZone(id);
        } else {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OpIfcShortcutExceptionCodes.AXIS_AAM_SHORTCUT_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{id}));
        }
    }

    // Only shortcuts whose source is a PLAYLIST can be played; a missing shortcut and a web
    // shortcut both get the same 400 invalid-type error, not a 404.
    @Override
    @Transactional
    public void playShortcutFile(Integer id) {
        Optional<AamZone> shortcutOpt = aamZoneDao.findByIdAndType(id, NetspkEAamZoneType.PAGING, false);
        // The chained getters assume that a found shortcut has a prop with a prop source and a
        // source.
        if (shortcutOpt.isPresent() && shortcutOpt.get().getAamProp().getAamPropSource().getSource().getTypeEnum().equals(NetspkEAamSourceType.PLAYLIST)) {
            MaintenanceUtil.runPropSourceSessionCommand(shortcutOpt.get(), NetspkEAamSessionCommand.PLAY, aamMaintenanceDao, aamUserDao);
        } else {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OpIfcShortcutExceptionCodes.AXIS_AAM_SHORTCUT_INVALID_TYPE, HttpStatus.BAD_REQUEST.value(), new Object[]{id, OperatorInterfaceShortcutType.PLAY_FILE}));
        }
    }

    // Rebuilds the shortcut request from stored rows in three cases: a playlist source gives
    // PLAY_FILE with files, a web source gives TWO_WAY or ONE_WAY from the zone subtype, and no
    // source at all gives PLAY_FILE with only the zone ids.
    private ShortcutJson prepareShortcutResponse(AamZone aamZone) {
        ShortcutJson shortcutJson = new ShortcutJson();
        shortcutJson.setId(aamZone.getId());
        shortcutJson.setName(aamZone.getName());
        shortcutJson.setDescription(aamZone.getDescription());
        AamDevSource aamDevSource = null;
        if (aamZone.getAamProp().getAamPropSource() != null) {
            aamDevSource = aamZone.getAamProp().getAamPropSource().getSource();
        }
        if (aamDevSource != null) {
            AamProp aamProp = aamZone.getAamProp();

            if (aamDevSource.getTypeEnum().equals(NetspkEAamSourceType.PLAYLIST)) {
                shortcutJson.setType(OperatorInterfaceShortcutType.PLAY_FILE);
                PlayFileJson playFileJson = new PlayFileJson();
                // Zone ids are the children of the zone's binds, which updateZone wrote as a
                // de-duplicated set.
                playFileJson.setZoneIds(aamZone.getZoneBinds().stream().map(AamZoneBindBase::getChildid).toList());
                playFileJson.setVisualProfileEnabled(aamDevSource.getTextEnabledEnum());
                playFileJson.setVisualProfileId(aamDevSource.getTextprofileid());
                playFileJson.setCustomText(aamDevSource.getAamTextSource() != null ? aamDevSource.getAamTextSource().getSentence() : null);
                if (aamDevSource.getAamPlaylist() != null) {
                    // File ids are turned into strings to match the string ids that
                    // prepareServerFile parses with Integer.valueOf.
                    playFileJson.setFileIds(aamDevSource.getAamPlaylist().getItems().stream().map(aamPlaylistItem -> aamPlaylistItem.getFileid().toString()).toList());
                    playFileJson.setFiles(aamDevSource.getAamPlaylist().getItems().stream().map(aamPlaylistItem -> toFileJson(aamPlaylistItem.getAamLibraryItem())).toList());
                    playFileJson.setRepeat(aamDevSource.getAamPlaylist().getRepeatcount());
                }
                shortcutJson.setPlayFile(playFileJson);
            } else {
                // The shortcut type and the nested web source type are both taken from the zone
                // subtype, not from the source, because createWebSource stores the one-way or
                // two-way choice as PAGING_TWOWAY or PAGING_ONEWAY.
                shortcutJson.setType(aamZone.getSubTypeEnum().equals(NetspkEAamZoneSubtype.PAGING_TWOWAY) ? OperatorInterfaceShortcutType.TWO_WAY : OperatorInterfaceShortcutType.ONE_WAY);
                shortcutJson.setWebSource(toJson(aamDevSource, aamProp));
                shortcutJson.getWebSource().setType(aamZone.getSubTypeEnum().equals(NetspkEAamZoneSubtype.PAGING_TWOWAY) ? OpInterfaceTypesEnum.TWOWAY : OpInterfaceTypesEnum.ONEWAY);
            }
        } else {
            shortcutJson.setType(OperatorInterfaceShortcutType.PLAY_FILE);
            PlayFileJson playFileJson = new PlayFileJson();
            playFileJson.setZoneIds(aamZone.getZoneBinds().stream().map(AamZoneBindBase::getChildid).toList());
            shortcutJson.setPlayFile(playFileJson);
        }

        return shortcutJson;
    }

    // The title always comes from the path here, even when the library item has its own title,
    // unlike the playlist naming in prepareServerFile.
    private static FileJson toFileJson(AamLibraryItem aamLibraryItem) {
        FileJson result = new FileJson();
        result.setId(aamLibraryItem.getId().toString());
        result.setPath(aamLibraryItem.getPath());
        result.setTitle(LibraryUtil.getFileTitle(aamLibraryItem.getPath()));
        result.setStatus(AamResultStatusUtil.getResultStatus(aamLibraryItem.getResult_type(), aamLibraryItem.getResult_id()));
        return result;
    }

    // Creates or refits the zone, then builds the chain web endpoint, source, prop source and
    // optional zone sink, records the source as temporary, and returns the zone id. The order
    // matters: each new row takes the id of the one saved just before it.
    private Integer createWebSource(OpInterfaceJson opInterfaceJson, String zoneName, String description, boolean temporary, AamZone shortcutZone) {
        // Two-way calls target one device's source and carry no zone list; one-way speak targets
        // zones and carries no device. The cleared zone list also means updateZone keeps a
        // shortcut's existing binds.
        if (opInterfaceJson.getType().equals(OpInterfaceTypesEnum.TWOWAY)) {
            Validate.notNull(opInterfaceJson.getDevSourceId(), "devSourceId");
            opInterfaceJson.setZoneIds(List.of());
        } else {
            opInterfaceJson.setDevSourceId(null);
        }

        AamSite site = getSite();
        // Example: TWOWAY gives subtype PAGING_TWOWAY with priority group HIGH_OPERATOR_CALL; any
        // other type gives PAGING_ONEWAY with HIGH_OPERATOR_SPEAK.
        NetspkEAamZoneSubtype zoneSubtype = opInterfaceJson.getType().equals(OpInterfaceTypesEnum.TWOWAY) ? NetspkEAamZoneSubtype.PAGING_TWOWAY : NetspkEAamZoneSubtype.PAGING_ONEWAY;
        SourcePriorityGroup priorityGroup = opInterfaceJson.getType().equals(OpInterfaceTypesEnum.TWOWAY) ? SourcePriorityGroup.HIGH_OPERATOR_CALL : SourcePriorityGroup.HIGH_OPERATOR_SPEAK;
        AamZone tempZone = (shortcutZone != null ? updateZone(shortcutZone, description, opInterfaceJson.getZoneIds(), zoneSubtype, priorityGroup, false) : prepareZone(opInterfaceJson.getZoneIds(), site, zoneName, description, zoneSubtype, priorityGroup, temporary));

        // The endpoint is saved before the source because the source's propid takes the endpoint's
        // id.
        AamWebEndpoint aamWebEndpoint = new AamWebEndpoint();
        aamWebEndpoint.setAudiopropCodec(MediaEAudioCoding.OPUS.getCode());
        aamWebEndpoint.setHolduptime(opInterfaceJson.getHoldup());

        aamWebEndpointDao.save(aamWebEndpoint);

        AamDevSource devSource = new AamDevSource();
        devSource.setTypeEnum(NetspkEAamSourceType.WEB);
        devSource.setName(String.format(OPERATOR_INTERFACE, (opInterfaceJson.getType().equals(OpInterfaceTypesEnum.TWOWAY) ? "Call" : "Speak")));
        devSource.setPropid(aamWebEndpoint.getId());
        // Web sources always go into the PAGING category, the same category the priority search
        // below uses.
        devSource.setCategoryid(aamCategoryDao.getByType(NetspkEAamSourceCategory.PAGING.getCode()).getId());
        AamDevSink aamDevSink = null;
        // For a call the chosen source is stored as the monitor, and the sink of its own device
        // becomes the call's output; a missing source id is a 422. Only ad-hoc calls check whether
        // that sink is already in a call.
        if (opInterfaceJson.getType().equals(OpInterfaceTypesEnum.TWOWAY)) {
            Optional<AamDevSource> aamDevSourceOptional = aamDevSourceDao.findById((opInterfaceJson.getDevSourceId()));
            if (!aamDevSourceOptional.isPresent()) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SOURCE_FOR_DEVICE_NOT_FOUND, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[0]));
            }
            devSource.setMonitorid(aamDevSourceOptional.get().getId());
            aamDevSink = aamDevSinkDao.getByDevId(aamDevSourceOptional.get().getDevid());
            if (aamDevSink != null && temporary) {
                checkSinkInCall(aamDevSink.getId());
            }
        }

        prepareVisualProfile(opInterfaceJson, devSource);

        // Saved after the visual profile is set so that textenable, textprofileid and textsourceid
        // are stored with it.
        aamDevSourceDao.saveAamDevSource(devSource);

        // When the priority group has no free slot left, renumber it and try once more
        Integer priority = null;
        // Each pass takes the lowest priority used in the group and asks for the slot just before
        // it. If the second pass still finds none, renumbering runs a second time and priority
        // stays null, so the prop source is saved without a priority.
        for (int i = 0; i < 2; i++) {
            priority = aamPropSourceDao.findLowestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory.PAGING, priorityGroup);
            priority = SourcePriorityGroup.prevPriority(priorityGroup, priority).orElse(null);
            if (priority != null) break;
            aamPropSourceDao.renumberPriorities(NetspkEAamSourceCategory.PAGING.getCode(), priorityGroup);
        }

        // Links the zone's prop to the new source; prepareZone created that prop, or the shortcut
        // zone already had it.
        AamPropSource propSource = new AamPropSource();
        propSource.setPropid(tempZone.getAamProp().getId());
        propSource.setSourceid(devSource.getId());
        propSource.setPriority(priority);
        aamPropSourceDao.saveAamPropSource(propSource);

        if (opInterfaceJson.getType().equals(OpInterfaceTypesEnum.TWOWAY)) {
            // When refitting a shortcut, its old zone-sink link is removed even if the new device
            // has no sink, so a stale output never stays.
            if (shortcutZone != null) {
                aamZoneSinkDao.deleteByZone(tempZone.getId());
            }
            if (aamDevSink != null) {
                AamZoneSink aamZoneSink = new AamZoneSink();
                aamZoneSink.setZoneid(tempZone.getId());
                aamZoneSink.setSinkid(aamDevSink.getId());
                aamZoneSinkDao.save(aamZoneSink);
            }
        }

        // Ad-hoc sources are registered as DEV_SOURCE and shortcut sources as DEV_SOURCE_REF; the
        // same record is what listWebSources checks through AamTemporaryUtil.isTemporarySource.
        AamTemporaryUtil.createAamTemporary(temporary ? NetspkEAamTemporaryType.DEV_SOURCE : NetspkEAamTemporaryType.DEV_SOURCE_REF,
                devSource.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);

        // Writes the ids back into the caller's object, which is what the public createWebSource
        // returns.
        opInterfaceJson.setSrcId(devSource.getId());
        opInterfaceJson.setSrcName(devSource.getName());
        return tempZone.getId();
    }

    // A null enabled flag is stored as DEFAULT. A null custom text creates no text source, while
    // an empty string creates a SENTENCE text source whose sentence is null.
    private void prepareVisualProfile(OpInterfaceJson opInterfaceJson, AamDevSource devSource) {
        devSource.setTextenable(opInterfaceJson.getVisualProfileEnabled() != null ? opInterfaceJson.getVisualProfileEnabled().getCode() : NetspkEAamDefaultBool.DEFAULT.getCode());
        devSource.setTextprofileid(opInterfaceJson.getVisualProfileId());
        if (opInterfaceJson.getCustomText() != null) {
            AamTextSource aamTextSource = new AamTextSource();
            aamTextSource.setTypeEnum(NetspkEAamTextSourceType.SENTENCE);
            aamTextSource.setSentence(opInterfaceJson.getCustomText().isEmpty() ? null : opInterfaceJson.getCustomText());
            aamTextSourceDao.save(aamTextSource);
            devSource.setTextsourceid(aamTextSource.getId());
        }
    }

    // Takes the first site returned; no sites at all is a 500, as it means a setup problem rather
    // than bad input.
    private AamSite getSite() {
        List<AamSite> sites = aamSiteDao.getAamSites();
        if (sites == null || sites.isEmpty()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SITE_NOT_FOUND, HttpStatus.INTERNAL_SERVER_ERROR.value(), new Object[0]));
        }
        return sites.getFirst();
    }

    // The zone is saved before the prop so the prop can refer to its id; updateZone then saves it
    // again and writes the binds. zoneIds is checked for null here because updateZone calls
    // isEmpty on it.
    private AamZone prepareZone(List<Integer> zoneIds, AamSite site, String name, String description, NetspkEAamZoneSubtype subType, SourcePriorityGroup priority, boolean temporary) {
        Validate.notNull(zoneIds, "zoneIds");
        AamZone tempZone = new AamZone();
        tempZone.setSiteid(site.getId());
        tempZone.setName(name);
        tempZone.setTypeEnum(NetspkEAamZoneType.PAGING);
        tempZone.setSubTypeEnum(subType);
        tempZone.setDescription(description);
        tempZone.setApipriority(priority.getId());
        aamZoneDao.save(tempZone);

        PropCategoryUtil.createAndSaveProp(tempZone, aamPropDao, aamPropCategoryDao, aamCategoryDao);

        updateZone(tempZone, description, zoneIds, subType, priority, temporary);

        // Only ad-hoc zones are registered as temporary ZONE records; shortcut zones persist.
        if (temporary) {
            AamTemporaryUtil.createAamTemporary(NetspkEAamTemporaryType.ZONE, tempZone.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
        }
        return tempZone;
    }

    // Updates subtype, description and priority group in place and saves. An empty zone list keeps
    // the current binds; otherwise all binds are replaced from a set, e.g. [3, 3, 5] gives binds
    // to 3 and 5.
    private AamZone updateZone(AamZone aamZone, String description, List<Integer> zoneIds, NetspkEAamZoneSubtype subType, SourcePriorityGroup priority, boolean temporary) {
        if (!aamZone.getSubTypeEnum().equals(subType)) {
            aamZone.setSubTypeEnum(subType);
        }
        aamZone.setDescription(description);
        aamZone.setApipriority(priority.getId());
        aamZoneDao.save(aamZone);

        if (!zoneIds.isEmpty()) {
            aamZoneBindDao.deleteByZoneId(aamZone.getId());
            addZones(aamZone.getId(), new HashSet<>(zoneIds), temporary);
        }
        return aamZone;
    }

    // For temporary zones, physical zones already taken by a web source are dropped first, so an
    // ad-hoc page can end up bound to fewer zones than asked, or to none.
    private void addZones(int tempZoneId, HashSet<Integer> physZoneIds, boolean temporary) {
        if (temporary) {
            removeZoneIfInCall(physZoneIds);
        }
        for (int zoneId : physZoneIds) {
            AamZoneBind zoneBind = new AamZoneBind();
            zoneBind.setZoneid(tempZoneId);
            zoneBind.setChildid(zoneId);
            aamZoneBindDao.save(zoneBind);
        }
    }

    // Changes the caller's set in place: any requested zone that is already the child of a bind
    // found with WEB prop sources is removed.
    private void removeZoneIfInCall(HashSet<Integer> zoneIds) {
        List<AamZoneBind> zoneBinds = aamZoneBindDao.listBindsWithPropSources(zoneIds.stream().toList(), NetspkEAamSourceType.WEB.getCode());
        if (zoneBinds != null && !zoneBinds.isEmpty()) {
            List<Integer> affectedZones = zoneBinds.stream().map(AamZoneBindBase::getChildid).toList();
            zoneIds.removeAll(affectedZones);
        }
    }

    // Rejects with 422 when the sink's prop has a source with an OPEN session; a sink not found by
    // the lookup passes.
    private void checkSinkInCall(Integer sinkId) {
        Optional<AamDevSink> aamDevSinkOpt = aamDevSinkDao.getAamDevSinkWithSource(sinkId);
        if (aamDevSinkOpt.isPresent() && hasSession(aamDevSinkOpt.get().getAamProp().getAamPropSource().getSource())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_SINK_IN_CALL, HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[]{sinkId}));
        }
    }

    // Each endpoint is converted through its source and the prop of that source's first prop
    // source.
    private List<OpInterfaceJson> toJson(List<AamWebEndpoint> aamWebEndpoints) {
        return aamWebEndpoints.stream().map(aamWebEndpoint -> toJson(aamWebEndpoint.getAamDevSource(), aamWebEndpoint.getAamDevSource().getAamPropSources().getFirst().getAamProp())).toList();
    }

    // A monitor id marks a two-way call; otherwise a zone-typed prop marks one-way speak with the
    // zone's bind children. If neither holds, the type stays unset.
    private OpInterfaceJson toJson(AamDevSource aamDevSource, AamProp aamProp) {
        OpInterfaceJson opInterfaceJson = new OpInterfaceJson();
        opInterfaceJson.setSrcId(aamDevSource.getId());
        opInterfaceJson.setSrcName(aamDevSource.getName());
        opInterfaceJson.setVisualProfileEnabled(aamDevSource.getTextEnabledEnum());
        opInterfaceJson.setVisualProfileId(aamDevSource.getTextprofileid());
        opInterfaceJson.setCustomText(TextSourceUtil.getCustomText(aamDevSource.getAamTextSource()));
        if (aamDevSource.getMonitorid() != null) {
            opInterfaceJson.setDevSourceId(aamDevSource.getMonitorid());
            opInterfaceJson.setType(OpInterfaceTypesEnum.TWOWAY);
        } else if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
            List<Integer> physZoneIds = aamZoneBindDao.listByZoneId(aamProp.getObjectid()).stream().map(AamZoneBindBase::getChildid).toList();
            opInterfaceJson.setZoneIds(physZoneIds);
            opInterfaceJson.setType(OpInterfaceTypesEnum.ONEWAY);
        }
        return opInterfaceJson;
    }

    // Starts both sets empty. One-way sources add their zone ids and the zone-sink pairs of those
    // zones; two-way sources add the zone-sink pairs of the first sink on the monitored device, so
    // a device without sinks adds nothing.
    private void addBusy(OpInterfaceWrapJson opInterfaceWrapJson) {
        opInterfaceWrapJson.setBusyZones(new HashSet<>());
        opInterfaceWrapJson.setBusySinks(new HashSet<>());
        opInterfaceWrapJson.getOpInterfaces().forEach(webSource -> {
            List<AamZoneSink> zoneSinks = new ArrayList<>();
            if (webSource.getType().equals(OpInterfaceTypesEnum.ONEWAY)) {
                opInterfaceWrapJson.getBusyZones().addAll(webSource.getZoneIds());
                for (Integer zoneId : webSource.getZoneIds()) {
                    zoneSinks.addAll(aamZoneSinkDao.listByZoneId(zoneId));
                }
            } else {
                AamDevSource inputSource = aamDevSourceDao.getAamDevSource(webSource.getDevSourceId());
                List<AamDevSink> inputSinks = aamDevSinkDao.listByDevId(inputSource.getDevid());
                if (!inputSinks.isEmpty()) {
                    zoneSinks = aamZoneSinkDao.listBySinkId(inputSinks.getFirst().getId());
                }
            }
            zoneSinks.forEach(zs -> {
                opInterfaceWrapJson.getBusyZones().add(zs.getZoneid());
                opInterfaceWrapJson.getBusySinks().add(zs.getSinkid());
            });
        });
    }

    // INPUT sessions mark their device's first sink. PAGING and PAGING_2WAY sessions get zone and
    // sink pairs, read as first and last element, e.g. [7, 12] marks zone 7 and sink 12. Other
    // sessions mark the bind children of their zones and those children's sinks.
    private void addBusyFromSession(OpInterfaceWrapJson opInterfaceWrapJson, AamSession aamSession) {
        if (aamSession.getAamDevSource().getTypeEnum().equals(NetspkEAamSourceType.INPUT)) {
            Integer sinkId = aamDevDao.getDeviceAndSinks(aamSession.getAamDevSource().getDevid()).getDevSinks().getFirst().getId();
            opInterfaceWrapJson.getBusySinks().add(sinkId);
        } else if (List.of(NetspkEAamSourceType.PAGING, NetspkEAamSourceType.PAGING_2WAY).contains(aamSession.getAamDevSource().getTypeEnum())) {
            List<List<Integer>> zonesSinks = aamSessionDao.getSessionsZonesSinks(aamSession.getSourceid(), aamSession.getAamDevSource().getTypeEnum());
            opInterfaceWrapJson.getBusyZones().addAll(zonesSinks.stream().map(List::getFirst).toList());
            opInterfaceWrapJson.getBusySinks().addAll(zonesSinks.stream().map(List::getLast).toList());
        } else {
            List<Integer> zoneIds = aamSessionDao.getSessionsZones(aamSession.getPropid(), aamSession.getSourceid());
            for (Integer zoneId : zoneIds) {
                aamZoneBindDao.listByZoneId(zoneId).forEach(aZb -> {
                    // A child zone already in the set is skipped together with its sinks, so each
                    // zone's sinks are loaded at most once.
                    if (!opInterfaceWrapJson.getBusyZones().contains(aZb.getChildid())) {
                        opInterfaceWrapJson.getBusyZones().add(aZb.getChildid());
                        aamZoneDao.getAamZoneWithChildren(aZb.getChildid()).getZoneSinks().forEach(zs -> {
                            opInterfaceWrapJson.getBusySinks().add(zs.getSinkid());
                        });
                    }
                });
            }
        }
    }

    // Scans all sessions and matches on source id; only OPEN status counts as a session in
    // progress.
    private boolean hasSession(AamDevSource aamDevSource) {
        return aamSessionDao.getAll().stream().anyMatch(aamSession -> aamSession.getAamDevSource().getId().equals(aamDevSource.getId()) && aamSession.getStatusEnum().equals(NetspkEAamSourceStatus.OPEN));
    }

}
