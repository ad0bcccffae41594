/*
 * Reads and writes the media settings of one SIP server, chosen by its ID. The RTP mediation type
 * is kept as flag bits on the server's RTP port record. Audio codecs and the RTP interface are
 * handled by the intermediate and virtual-port services. The SRTP mode is kept as an integer code
 * in the SIP stack configuration. Methods run in a read-only transaction by default; the write
 * methods and getMedia open a writable one and retry on SaveException, with the attempt count and
 * delay taken from datasource properties.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpPortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.MediaJson;
import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpPortDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.basic.enums.EnumAdapter;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.MediaBRtpPortFlags;
import cz.nn.netspeaker.common.gen.enums.SdpERtpCodec;
import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;
import cz.nn.nnmapper.exception.SaveException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@Slf4j
public class SipMediaServiceImpl implements SipMediaService {
    /**
     * Immutable list of codec names, passed as the codec list argument to every codec read and
     * write in this class.
     */
    public static final List<String> SUPPORTED_AAM_AUDIO_CODECS = List.of("PCMU", "PCMA", "G722", "L16", "OPUS");
    /**
     * Maps a codec name to its default RTP payload type. The first four are static types from the
     * RTP audio profile, and 96 falls in the dynamic range. This is a mutable HashMap filled once
     * by the static block below.
     */
    public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();

    static {
        CODECS_TO_DEFAULT_PT.put("PCMU", 0);
        CODECS_TO_DEFAULT_PT.put("PCMA", 8);
        CODECS_TO_DEFAULT_PT.put("G722", 9);
        CODECS_TO_DEFAULT_PT.put("L16", 11);
        CODECS_TO_DEFAULT_PT.put("OPUS", 96);
    }

    private final MediaRtpPortDao mediaRtpPortDao;
    private final SipStackCfgDao sipStackCfgDao;
    private final VirtualPortInterfaceService virtualPortInterfaceService;
    private final SipIntermediateService sipIntermediateService;

    public SipMediaServiceImpl(MediaRtpPortDao mediaRtpPortDao,
                               SipStackCfgDao sipStackCfgDao,
                               VirtualPortInterfaceService virtualPortInterfaceService,
                               SipIntermediateService sipIntermediateService) {
        this.mediaRtpPortDao = mediaRtpPortDao;
        this.sipStackCfgDao = sipStackCfgDao;
        this.virtualPortInterfaceService = virtualPortInterfaceService;
        this.sipIntermediateService = sipIntermediateService;
    }

    @Override
    public MediaRtpPortJson getMediaRtp(int serverId) {
        log.info("Getting Media RTP of SIP server with ID={}.", serverId);
        MediaRtpPort mediaRtpPort = mediaRtpPortDao.getMediaRtpPort(serverId);
        MediaRtpPortJson mediaRtpPortJson = new MediaRtpPortJson();
        // The order of the checks sets precedence: FULL_TRANSCODING beats NET_TRANSCODING, which
        // beats SYMM_SEND. setMediaRtp always adds SYMM_SEND, so flags of
        // FULL_TRANSCODING|SYMM_SEND are reported as FULL_TRANSCODING. SYMM_SEND is reported only
        // when neither transcoding bit is set.
        if ((mediaRtpPort.getFlags() & MediaBRtpPortFlags.FULL_TRANSCODING.getCode()) > 0) {
            mediaRtpPortJson.setMediationType(MediaBRtpPortFlags.FULL_TRANSCODING.name());
        } else if ((mediaRtpPort.getFlags() & MediaBRtpPortFlags.NET_TRANSCODING.getCode()) > 0) {
            mediaRtpPortJson.setMediationType(MediaBRtpPortFlags.NET_TRANSCODING.name());
        } else if ((mediaRtpPort.getFlags() & MediaBRtpPortFlags.SYMM_SEND.getCode()) > 0) {
            mediaRtpPortJson.setMediationType(MediaBRtpPortFlags.SYMM_SEND.name());
        } else {
            // No known bit is set, for example flags of 0, so the stored value can't be shown as a
            // mediation type. The raw flags go back in a 500 error.
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.FLAG_UNKNOWN,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), mediaRtpPort.getFlags()));
        }
        log.info("Media RTP: {}", mediaRtpPortJson);
        return mediaRtpPortJson;
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setMediaRtp(int serverId, MediaRtpPortJson mediaRtpPortJson) {
        log.info("Setting Media RTP of SIP server with ID={} using parameters: {}", serverId, mediaRtpPortJson);
        Validate.notNull(mediaRtpPortJson.getMediationType(), "mediationType");
        // Loads the existing port record so that the save below updates it in place.
        MediaRtpPort mediaRtpPort = mediaRtpPortDao.getMediaRtpPort(serverId);
        // SYMM_SEND is always set together with the selected mediation type
        int mask = EnumAdapter.code("MediaBRtpPortFlags", mediaRtpPortJson.getMediationType()) | MediaBRtpPortFlags.SYMM_SEND.getCode();
        mediaRtpPort.setFlags(mask);
        mediaRtpPortDao.saveRtpPort(mediaRtpPort);
        log.info("Media RTP set to: {}", mediaRtpPort);
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public MediaJson getMedia(int serverId) {
        SipStackCfg sipStackCfg = sipStackCfgDao.load(serverId);
        MediaJson mediaJson = new MediaJson();
        MediaRtpInterfaceJson mediaRtpInterfaceJson = virtualPortInterfaceService.getRtpInterface(serverId);
        MediaRtpCodecsJson mediaRtpCodecsJson = getAudioCodecs(serverId);
        mediaJson.setRtpInterface(mediaRtpInterfaceJson);
        mediaJson.setRtpCodecs(mediaRtpCodecsJson);
        // Turns the stored integer SRTP code back into its enum; setMedia writes the reverse
        // mapping through getCode.
        mediaJson.setSrtpMode(EnumAUtil.getEnum(SwESdpSecurityMode.class, sipStackCfg.getSdpSrtpmode()));
        return mediaJson;
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setMedia(int serverId, MediaJson mediaJson) {
        if (mediaJson.getRtpInterface() != null) {
            virtualPortInterfaceService.setRtpInterface(serverId, mediaJson.getRtpInterface());
        }
        if (mediaJson.getRtpCodecs() != null) {
            sipIntermediateService.setCodecs(serverId, mediaJson.getRtpCodecs(), SUPPORTED_AAM_AUDIO_CODECS);
        }
        if (mediaJson.getSrtpMode() != null) {
            // The configuration is reloaded here rather than shared with other steps, so only the
            // SRTP mode field is changed before saving.
            SipStackCfg sipStackCfg = sipStackCfgDao.load(serverId);
            sipStackCfg.setSdpSrtpmode(mediaJson.getSrtpMode().getCode());
            sipStackCfgDao.save(sipStackCfg);
        }
    }

    @Override
    public MediaRtpCodecsJson getAudioCodecs(int serverId) {
        MediaRtpCodecsJson mediaRtpCodecsJson = sipIntermediateService.getCodecs(serverId, SUPPORTED_AAM_AUDIO_CODECS);
        log.info("Audio codecs of SIP server with ID={}: {}", serverId, mediaRtpCodecsJson);
        return mediaRtpCodecsJson;
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setAudioCodecs(int serverId, MediaRtpCodecsJson audioCodecs) {
        // Uses the same supported-codec list as getAudioCodecs, so reads and writes work on the
        // same codec set.
        sipIntermediateService.setCodecs(serverId, audioCodecs, SUPPORTED_AAM_AUDIO_CODECS);
        log.info("Audio codecs set to SIP server with ID={}: {}", serverId, audioCodecs);
    }

    /**
     * Searches SdpERtpCodec linearly for the constant whose numeric code matches. If none matches,
     * it throws CODEC_DOES_NOT_EXIST with status 500 and the code that was looked up.
     */
    private SdpERtpCodec findCodecByCodeInEnum(int code) {
        for (SdpERtpCodec sdpERtpCodec : SdpERtpCodec.values()) {
            if (sdpERtpCodec.getCode() == code) {
                return sdpERtpCodec;
            }
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CODEC_DOES_NOT_EXIST,
                HttpStatus.INTERNAL_SERVER_ERROR.value(), code));
    }
}
