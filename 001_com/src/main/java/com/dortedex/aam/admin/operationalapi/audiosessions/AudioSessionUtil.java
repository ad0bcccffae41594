/*
 * Manages web audio sessions, which are zones of type WEB_AUDIO_SESSION. It starts playback by
 * unlinking the zone's current playlist sources, then either looking up an existing playlist
 * source or building a new temporary one (playlist, items, display settings, temporary record). It
 * then links that source to the zone's prop with a computed priority. Status reporting reuses the
 * same lowest-priority lookup to predict which devices would play the session. It also validates
 * codec settings and classifies a session as RTP, SIP or two-way from its linked sources. All
 * methods are static and share no state other than the formatter.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.LibraryExceptionCodes;
import com.dortedex.aam.admin.error.OperateExceptionCodes;
import com.dortedex.aam.admin.error.OperationalAPIExceptionCodes;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.SinstatDaoImpl.OpApiStats;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.visualprofile.TextSourceUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;

import static com.dortedex.aam.admin.api.json.SourcePriorityGroup.prevPriority;
import static com.dortedex.aam.admin.error.LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID;
import static com.dortedex.aam.admin.error.LibraryExceptionCodes.AXIS_AAM_PLAYLIST_NOT_FOUND_ID;
import static com.dortedex.aam.admin.error.OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;
import static cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType.WEB_AUDIO_SESSION;
import static org.springframework.http.HttpStatus.UNPROCESSABLE_ENTITY;

@Slf4j
public class AudioSessionUtil {

    /**
     * Formats the playback start time in status responses as date plus 24-hour time to the second,
     * with no zone or fraction.
     */
    public static final DateTimeFormatter CUSTOM_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private AudioSessionUtil() {
    }

    /**
     * Passing a null name makes createAamDevSource fall back to its default "API playlist" or "API
     * oneshot playlist" name.
     */
    public static void playAudioSessionFile(AamZone zone, AudioSessionPlayFile files, boolean oneShot, NetspkEAamSourceCategory apiDefaultCategory, AudioSessionsDaos audioSessionsDaos) {
        playAudioSessionFile(null, zone, files, oneShot, apiDefaultCategory, audioSessionsDaos);
    }

    /**
     * Unlinking runs before any lookup or creation, so only one playlist source stays linked per
     * zone. Non-playlist sources are kept. Passing false means the zone itself is never deleted
     * here.
     */
    public static void playAudioSessionFile(String tmpPlaylistName, AamZone zone, AudioSessionPlayFile files, boolean oneShot, NetspkEAamSourceCategory apiDefaultCategory, AudioSessionsDaos audioSessionsDaos) {
        // A null or empty list is rejected with 400 before anything is written.
        if (files.getFileIds() == null || files.getFileIds().isEmpty()) {
            throw new AxisErrorException(prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_ONE_FILE_MUST_BE_SPECIFIED, HttpStatus.BAD_REQUEST.value()));
        }
        removePlayListFromZone(zone, false, audioSessionsDaos);

        final AamDevSource devSource;
        // In playlist mode only the first entry is used and any further ids are ignored. An
        // optional "plst_" prefix is stripped, so "plst_42" and "42" both resolve to source 42.
        if (files.containsPlaylistId()) {
            String playlistId = files.getFileIds().getFirst();
            if (playlistId.startsWith("plst_")) {
                playlistId = playlistId.substring("plst_".length());
            }

            int id;
            try {
                // Any parse failure, such as "abc" or an empty string after the prefix, is
                // reported as a missing playlist with status 404, not as a bad request.
                id = Integer.parseInt(playlistId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_PLAYLIST_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), playlistId));
            }

            // The lambda needs an effectively final copy because playlistId may have been
            // reassigned when the prefix was stripped.
            final String finalPlaylistId = playlistId;
            devSource = audioSessionsDaos.getAamDevSourceDao().findById(id)
                    .orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_PLAYLIST_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), finalPlaylistId)));
            // check PLAYLIST type
            if (devSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST){
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_PLAYLIST_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), playlistId));
            }

        } else {
            // devSrc
            devSource = createPlaylistSource(tmpPlaylistName, files, oneShot, apiDefaultCategory, audioSessionsDaos);
        }
        // set prop source
        calculatePrioAndSave(zone, devSource, audioSessionsDaos.getAamPropSourceDao(), apiDefaultCategory);
    }

    /**
     * The playlist is saved first because each item and the dev source need its generated id. The
     * returned dev source points at the playlist through propid. It is registered as a DEV_SOURCE
     * temporary when oneShot is set, otherwise as a DEV_SOURCE_REF.
     */
    private static AamDevSource createPlaylistSource(String tmpPlaylistName, AudioSessionPlayFile files, boolean oneShot, NetspkEAamSourceCategory apiDefaultCategory, AudioSessionsDaos audioSessionsDaos) {
        AamPlaylist playlist = createAamPlaylist(files, audioSessionsDaos);
        createItems(files, audioSessionsDaos, playlist);
        // devsrc and prop dev source
        AamCategory cat = audioSessionsDaos.getAamCategoryDao().getByType(apiDefaultCategory.getCode());
        // A missing category for the default API category is a server-side setup problem, hence
        // 500 and not 404.
        if (cat == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(GeneralExceptionCodes.CATEGORY_NOT_FOUND, HttpStatus.INTERNAL_SERVER_ERROR.value(), apiDefaultCategory));
        }
        Integer defDevid = audioSessionsDaos.getAamDevSinkDao().getDefaultDevId();
        // A negative default device id means no default device is configured. This is also
        // reported as a 500.
        if (defDevid < 0) {
            throw new AxisErrorException(prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_DEFAULT_DEVICE_NOT_FOUND, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }

        // setDisplaySettings saves the dev source, so the id read for the temporary record below
        // only exists after that call. Swapping these two steps would register the temporary
        // without a valid id.
        AamDevSource devSource = createAamDevSource(tmpPlaylistName, oneShot);
        setDisplaySettings(files, audioSessionsDaos, devSource, playlist, cat);
        AamTemporaryUtil.createAamTemporary(oneShot ? NetspkEAamTemporaryType.DEV_SOURCE : NetspkEAamTemporaryType.DEV_SOURCE_REF,
                devSource.getId(), audioSessionsDaos.getAamSiteDao(), audioSessionsDaos.getAamTemporaryDao(), audioSessionsDaos.getAamUserDao(),
                audioSessionsDaos.getDbItfActiveInstancesDao());
        return devSource;
    }

    /**
     * Maps the requested repeat to a stored count: null becomes 1, zero or negative becomes -1,
     * and a positive value is kept. For example, 3 stays 3 and 0 becomes -1. Shuffle is always
     * off.
     */
    private static AamPlaylist createAamPlaylist(AudioSessionPlayFile files, AudioSessionsDaos audioSessionsDaos) {
        AamPlaylist playlist = new AamPlaylist();
        if (files.getRepeat() == null) {
            playlist.setRepeatcount(1);
        } else {
            if (files.getRepeat() <= 0) {
                playlist.setRepeatcount(-1);
            } else {
                playlist.setRepeatcount(files.getRepeat());
            }

        }
        playlist.setShuffle(false);
        audioSessionsDaos.getAamPlaylistDao().save(playlist);
        return playlist;
    }

    private static void setDisplaySettings(AudioSessionPlayFile files, AudioSessionsDaos audioSessionsDaos, AamDevSource devSource, AamPlaylist playlist, AamCategory cat) {
        // When no visual profile flag is given, the DEFAULT code is stored rather than leaving the
        // field unset.
        devSource.setTextenable(files.getVisualProfileEnabled() != null ? files.getVisualProfileEnabled().getCode() : NetspkEAamDefaultBool.DEFAULT.getCode());
        devSource.setTextprofileid(files.getVisualProfileId());
        var aamTextSource = TextSourceUtil.createTextSource(files.getCustomText(), audioSessionsDaos.getAamTextSourceDao());
        // A text source is linked only when createTextSource returns one. Otherwise textsourceid
        // keeps whatever the new object holds.
        if (aamTextSource != null) {
            devSource.setTextsourceid(aamTextSource.getId());
        }
        // propid ties the dev source to the playlist. getRTPSessionSource and
        // deletePlayListFromZone later follow this same field.
        devSource.setPropid(playlist.getId());
        devSource.setCategoryid(cat.getId());
        audioSessionsDaos.getAamDevSourceDao().saveAamDevSource(devSource);
    }

    /**
     * Builds an unsaved playlist-type source. An explicit name always wins over the defaults,
     * whatever the value of oneShot.
     */
    private static AamDevSource createAamDevSource(String tmpPlaylistName, boolean oneShot) {
        AamDevSource devSource = new AamDevSource();
        devSource.setTypeEnum(NetspkEAamSourceType.PLAYLIST);
        if (tmpPlaylistName == null) {
            if (oneShot) {
                devSource.setName("API oneshot playlist");
            } else {
                devSource.setName("API playlist");
            }
        } else {
            devSource.setName(tmpPlaylistName);
        }
        return devSource;
    }

    /**
     * Items are numbered in list order starting at 1. For example, ["7","9"] yields sequence 1 for
     * file 7 and sequence 2 for file 9. A repeated id produces a separate item each time. Ids that
     * do not parse or have no library entry stop the loop with a 404 naming that id.
     */
    private static void createItems(AudioSessionPlayFile files, AudioSessionsDaos audioSessionsDaos, AamPlaylist playlist) {
        int seq = 1;
        for (String fileId : files.getFileIds()) {
            int id;
            try {
                id = Integer.parseInt(fileId);
            } catch (Exception e) {
                throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_FILE_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), fileId));
            }

            AamLibraryItem item = audioSessionsDaos.getAamLibraryItemDao().findById(id);
            if (item == null) {
                throw new AxisErrorException(prepareAxisErrorResponse(LibraryExceptionCodes.AXIS_AAM_FILE_NOT_FOUND_ID, HttpStatus.NOT_FOUND.value(), fileId));
            } else {
                AamPlaylistItem playlistItem = new AamPlaylistItem();
                playlistItem.setFileid(id);
                playlistItem.setSequence(seq++);
                playlistItem.setPlaylistid(playlist.getId());
                audioSessionsDaos.getAamPlaylistItemDao().saveItem(playlistItem);
            }
        }
    }

    /**
     * Deletes the playlist record behind each PLAYLIST source linked to the zone's prop, while
     * leaving the links themselves in place. The zone is deleted only when it has at least one
     * linked source, is marked temporary, and oneshotDelete is true.
     */
    public static void deletePlayListFromZone(AamZone zone, boolean oneshotDelete, AudioSessionsDaos audioSessionsDaos) {
        boolean deleteZone = false;

        List<AamPropSource> props = audioSessionsDaos.getAamPropSourceDao().findByPropId(zone.getAamProp().getId());
        for (AamPropSource prop : props) {
            NetspkEAamSourceType type = prop.getSource().getTypeEnum();
            // The temporary check does not depend on the current source. It is repeated per
            // iteration with the same result, and it is never reached when the zone has no
            // sources.
            if (AamTemporaryUtil.isZoneTemporary(zone, audioSessionsDaos.getAamTemporaryDao())) {
                deleteZone = oneshotDelete;
            }
            if (type != NetspkEAamSourceType.PLAYLIST) {
                continue;
            }
            audioSessionsDaos.getAamPlaylistDao().delete(prop.getSource().getPropid());
        }

        if (deleteZone) {
            audioSessionsDaos.getAamZoneDao().deleteZone(zone.getId());
        }
    }

    /**
     * Unlike deletePlayListFromZone, this deletes the prop-source link rows for PLAYLIST sources
     * and keeps the playlists and dev sources. The zone-deletion rule is the same: at least one
     * linked source, a temporary zone, and oneshotDelete set.
     */
    public static void removePlayListFromZone(AamZone zone, boolean oneshotDelete, AudioSessionsDaos audioSessionsDaos) {
        boolean deleteZone = false;

        List<AamPropSource> props = audioSessionsDaos.getAamPropSourceDao().findByPropId(zone.getAamProp().getId());
        for (AamPropSource prop : props) {
            NetspkEAamSourceType type = prop.getSource().getTypeEnum();
            if (AamTemporaryUtil.isZoneTemporary(zone, audioSessionsDaos.getAamTemporaryDao())) {
                deleteZone = oneshotDelete;
            }
            if (type != NetspkEAamSourceType.PLAYLIST) {
                continue;
            }
            audioSessionsDaos.getAamPropSourceDao().delete(prop.getId());
        }

        if (deleteZone) {
            audioSessionsDaos.getAamZoneDao().deleteZone(zone.getId());
        }
    }

    /**
     * Priority is chosen relative to the lowest priority already used in the zone's API priority
     * group for this category, and prevPriority yields the next free value. If prevPriority gives
     * nothing, the group is renumbered and the lookup is tried once more. With two empty results,
     * the link is saved with a null priority.
     */
    public static void calculatePrioAndSave(AamZone zone, AamDevSource aamDevSource, AamPropSourceDao aamPropSourceDao, NetspkEAamSourceCategory apiDefaultCategory) {
        // get the prio
        SourcePriorityGroup priorityGroup = SourcePriorityGroup.getById(zone.getApipriority());
        Integer priority = null;
        for (int i = 0; i < 2; i++) {
            priority = aamPropSourceDao.findLowestPriorityByCategoryAndPriorityGroup(apiDefaultCategory, priorityGroup);
            // if we don't have any sources set defaults
            priority = prevPriority(priorityGroup, priority).orElse(null);
            if (priority != null) {
                break;
            } else {
                //renumber priorities and try again
                aamPropSourceDao.renumberPriorities(apiDefaultCategory.getCode(), priorityGroup);
            }
        }
        // The new link is also set on the in-memory prop, so callers holding this zone see it
        // without reloading.
        AamPropSource propSource = new AamPropSource();
        propSource.setPropid(zone.getAamProp().getId());
        propSource.setSourceid(aamDevSource.getId());
        propSource.setPriority(priority);
        aamPropSourceDao.saveAamPropSource(propSource);
        zone.getAamProp().setAamPropSource(propSource);
    }

    /**
     * Every failure path gives the same 404 session-not-found error: an unparsable id, a DAO
     * exception, a missing zone, or a zone that is not a web audio session. Zones of other types
     * are therefore never returned.
     */
    public static AamZone getSession(String audioSessionId, AamZoneDao aamZoneDao) {
        int id;
        try {
            id = Integer.parseInt(audioSessionId);
        } catch (Exception e) {
            throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), audioSessionId));
        }

        AamZone zone;
        try {
            zone = aamZoneDao.getAamZoneWithChildren(id);
        } catch (Exception e) {
            throw new AxisErrorException(prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), audioSessionId));
        }
        if (zone != null && zone.getTypeEnum() == WEB_AUDIO_SESSION) {
            return zone;
        } else {
            throw new AxisErrorException(prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND, HttpStatus.NOT_FOUND.value(), audioSessionId));
        }

    }

    /**
     * Status looked up by id always uses the PAGING category for the priority prediction.
     */
    public static AudioSessionStatus getAudioSessionStatus(String audioSessionId, AudioSessionsDaos audioSessionsDaos) {
        AamZone zone = getSession(audioSessionId, audioSessionsDaos.getAamZoneDao());
        return getAudioSessionStatus(zone, null, audioSessionsDaos, NetspkEAamSourceCategory.PAGING);
    }

    /**
     * A zone counts as playing when the DAO reports a start time for it. A caller-supplied status
     * object is filled in place, and a new one is created only when none is passed. The device
     * lists are attached before they are filled, so the same list instances end up in the result.
     */
    public static AudioSessionStatus getAudioSessionStatus(AamZone zone, AudioSessionStatus status, AudioSessionsDaos audioSessionsDaos, NetspkEAamSourceCategory apiDefaultCategory){
        boolean isPlaying = false;
        if (status == null) {
            status = new AudioSessionStatus();
        }
        LocalDateTime time = audioSessionsDaos.getAamZoneDao().getZoneStarted(zone.getId());
        status.setId(Integer.toString(zone.getId()));
        if (time != null) {
            isPlaying = true;
            status.setPlaybackStarted(time.format(CUSTOM_FORMATTER));
        }
        status.setStatus(isPlaying ? AudioSessionStatus.AudioSessionEStatus.playing.toString() : AudioSessionStatus.AudioSessionEStatus.notPlaying.toString());
        List<OpApiStats> sinks = audioSessionsDaos.getAamDevSinkStatDao().getOpApiStats(zone.getId());
        List<String> availableDevices = new ArrayList<>();
        List<String> unavailableDevices = new ArrayList<>();
        status.setAvailableDevices(availableDevices);
        status.setUnavailableDevices(unavailableDevices);
        // if it is not playing get assumed priority
        Integer priority = 0;
        // This predicts the priority the session would get, using the same lookup and prevPriority
        // step as calculatePrioAndSave but without renumbering. When prevPriority yields nothing,
        // the raw lowest priority is used.
        if (!isPlaying) {
            SourcePriorityGroup priorityGroup = SourcePriorityGroup.getById(zone.getApipriority());
            priority = audioSessionsDaos.getAamPropSourceDao().findLowestPriorityByCategoryAndPriorityGroup(apiDefaultCategory, priorityGroup);
            Integer newPriority = prevPriority(priorityGroup, priority).orElse(null);
            if (newPriority != null) {
                priority = newPriority;
            }
        }
        for (OpApiStats sink : sinks) {
            // Device ids returned to the API carry the DEVICE target prefix in front of the sink
            // id.
            String devId = TargetType.DEVICE.getPrefix() + sink.getSinkId();
            if (isPlaying) {
                // While playing, a device counts as available only when its stat row shows this
                // zone as the object it is playing.
                if (sink.getObjectTypeEnum() == NetspkEAamPropType.ZONE && sink.getObjectId().equals(zone.getId())) {
                    availableDevices.add(devId);
                } else {
                    unavailableDevices.add(devId);
                }
            } else {
                // not playing look at the priority algo
                if (sink.getSourceId() == null || sink.getPriority() == null) {
                    availableDevices.add(devId);
                } else {
                    if (priority > sink.getPriority()) {
                        availableDevices.add(devId);
                    } else {
                        unavailableDevices.add(devId);
                    }
                }
            }
        }
        return status;
    }
    
    /**
     * Checks run in order: codec, minimum bitrate, maximum bitrate, sample rate, sample format,
     * channel layout. The first mismatch throws a 422 carrying the row's own description from
     * transformToError.
     */
    public static void validateCodecConfiguration(AudioSessionWSCodec codecConfiguration, CodecValidationRow codecValidationRow) {
        if (codecConfiguration.getCodec() != codecValidationRow.codec) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
        }
        // A bitrate given for a row without a minimum is rejected, otherwise it must be at least
        // minBitrate; a missing bitrate passes and is stored as -1 ("not set").
        if (codecConfiguration.getBitrate() != null && (codecValidationRow.minBitrate == null || codecConfiguration.getBitrate() < codecValidationRow.minBitrate)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
        }
        // The same rule applies to the upper bound. For a row allowing 32 to 128, a bitrate of 64
        // passes, 256 fails, and no bitrate at all passes both checks.
        if (codecConfiguration.getBitrate() != null && (codecValidationRow.maxBitrate == null || codecConfiguration.getBitrate() > codecValidationRow.maxBitrate)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
        }
        // The sample rate, sample format and channel layout must each appear in the row's allowed
        // set, and none of them has an absent-value exemption like bitrate.
        if (!codecValidationRow.sampleRates.contains(codecConfiguration.getSampleRate())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
        }
        if (!codecValidationRow.sampleFormats.contains(codecConfiguration.getSampleFormat())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
        }
        if (!codecValidationRow.channelLayouts.contains(codecConfiguration.getChannelLayout())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(OperationalAPIExceptionCodes.UNSUPPORTED_CODEC_CONFIGURATION, UNPROCESSABLE_ENTITY.value(), codecValidationRow.transformToError()));
        }
    }

    public static boolean isRTPSession(AamPropSourceDao aamPropSourceDao, AamRtpSourceDao aamRtpSourceDao, AamZone zone) {
        return getRTPSessionSource(aamPropSourceDao, aamRtpSourceDao, zone) != null;
    }

    /**
     * Sources without a propid are skipped. The first propid that has an RTP source record wins,
     * and NoRecordException just moves on to the next source. The result is null when no linked
     * source is RTP, which is what isRTPSession tests.
     */
    public static AamRtpSource getRTPSessionSource(AamPropSourceDao aamPropSourceDao, AamRtpSourceDao aamRtpSourceDao, AamZone zone) {
        AamRtpSource result = null;
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());
        for (AamPropSource aamPropSource : aamPropSources) {
            if (aamPropSource.getSource().getPropid() == null) {
                continue;
            }
            try {
                result = aamRtpSourceDao.getAamRtpSource(aamPropSource.getSource().getPropid());
                break;
            } catch (NoRecordException e) {
                continue;
            }
        }
        return result;
    }

    public static boolean isSIPSession(AamPropSourceDao aamPropSourceDao, AamZone zone) {
        List<AamPropSource> aamPropSources = aamPropSourceDao.findByZone(zone.getId());
        // A zone with no linked sources is never treated as SIP.
        if (aamPropSources == null || aamPropSources.isEmpty()) return false;

        return hasSIPSessionSource(aamPropSources);
    }

    /**
     * Only the first source with a non-null name decides the answer. If that name lacks the "API
     * audio session " prefix, the result is false even when a later source would match.
     */
    public static boolean hasSIPSessionSource(List<AamPropSource> aamPropSources) {
        for (AamPropSource aamPropSource : aamPropSources) {
            if (aamPropSource.getSource().getName() != null) {
                return aamPropSource.getSource().getName().startsWith("API audio session ");
            }
        }
        return false;
    }

    /**
     * A session is two-way when any dev source linked to the zone's prop has a monitor id. An
     * empty source list yields false through the empty filter, just as a null list does.
     */
    public static boolean isTwoWaySession(AamPropDao aamPropDao, AamPropSourceDao aamPropSourceDao, AamDevSourceDao aamDevSourceDao, AamZone zone) {
        AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());
        List<AamPropSource> propSources = aamPropSourceDao.findByPropId(aamProp.getId());
        if (propSources != null) {
            List<AamDevSource> devSources = propSources.stream().map(
                    propSource -> aamDevSourceDao.getAamDevSource(propSource.getSourceid())
            ).toList();
            List<AamDevSource> devSourcesWithMonitor = devSources.stream().filter(
                    devSource -> devSource.getMonitorid() != null
            ).toList();
            return !devSourcesWithMonitor.isEmpty();
        } else {
            return false;
        }
    }
}
