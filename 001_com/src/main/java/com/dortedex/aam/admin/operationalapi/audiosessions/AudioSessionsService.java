/*
 * Maps API audio sessions onto zones of type WEB_AUDIO_SESSION and rebuilds the API view from
 * those zones. Creation requests go through createAudioSession(AudioSessionBaseType), which
 * dispatches on the type string to an HTTP, SIP, RTP or WS builder. Each builder saves its own
 * source records, creates the zone through the list-based createAudioSession, and then links
 * source and zone via AudioSessionUtil.calculatePrioAndSave. Reading a zone back probes RTP, then
 * SIP, then two-way, and falls back to HTTP. A shared newTargets set removes duplicate targets and
 * becomes the reported target list; playback, status and playlist removal go through the
 * audioSessionsDaos bundle built in init.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.api.json.ApiPriorityGroup;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.test.AudioSessionOneShotTest;
import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamWebEndpoint;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.error.OperateExceptionCodes;
import com.dortedex.aam.admin.operationalapi.targets.DeviceWithSource;
import com.dortedex.aam.admin.operationalapi.targets.Target;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.operationalapi.targets.TargetsService;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourcePtDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamWebEndpointDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.orm.dao.SinstatDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;
import com.dortedex.aam.admin.service.telephony.SipIntermediateService;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.PortUtil;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.SourceUtil;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.MediaEAudioCoding;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.converter.SdpECryptoSuiteConverter;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class AudioSessionsService {
	
	/**
	 * Filter for getAudioSessions, so the listing contains only zones whose type is
	 * WEB_AUDIO_SESSION.
	 */
	private final static List<NetspkEAamZoneType> zoneTypes = List.of(NetspkEAamZoneType.WEB_AUDIO_SESSION);
	private final AamSiteDao aamSiteDao;
	private final AamZoneDao aamZoneDao;
	private final AamPlaylistDao aamPlaylistDao;
	private final AamPlaylistItemDao aamPlaylistItemDao;
	private final AamLibraryItemDao aamLibraryItemDao;
	private final AamCategoryDao aamCategoryDao;
	private final AamPropDao aamPropDao;
	private final AamPropCategoryDao aamPropCategoryDao;
	private final AamZoneBindDao aamZoneBindDao;
	private final AamZoneSinkDao aamZoneSinkDao;
	private final AamDevSourceDao aamDevSourceDao;
	private final TargetsService targetsService;
	private final AamDevSinkDao aamDevSinkDao;
	private final AamPropSourceDao aamPropSourceDao;
	private final SinstatDao aamDevSinkStatDao;
	private final SipIntermediateService sipIntermediateService;
	private final CctRouterNumberDao cctRouterNumberDao;
	private final AamDevSourceInputDao aamDevSourceInputDao;
	private final CctUserDao cctUserDao;
	private final AamRtpSourceDao aamRtpSourceDao;
	private final AamRtpSourcePtDao aamRtpSourcePtDao;
	private final SipStackCfgDao sipStackCfgDao;
	private final MediaRtpInterfaceDao mediaRtpInterfaceDao;
	private final AamWebEndpointDao aamWebEndpointDao;
	private final NetAddrRangeDao netAddrRangeDao;
	private final AamDevDao aamDevDao;
	private final AamTextSourceDao aamTextSourceDao;
	private final AamTemporaryDao aamTemporaryDao;
	private final AamUserDao aamUserDao;
	private final DbItfActiveInstancesDao dbItfActiveInstancesDao;
	private final AamMaintenanceDao aamMaintenanceDao;
	
	private AudioSessionsDaos audioSessionsDaos;

	/**
	 * Runs after constructor injection, so every final DAO field below is already set when the
	 * bundle is assembled.
	 */
	@PostConstruct
	public void init() {
		
		this.audioSessionsDaos = new AudioSessionsDaos(aamPlaylistDao, aamDevSourceDao, aamDevSinkDao, aamPlaylistItemDao,
				aamCategoryDao, aamLibraryItemDao, aamZoneDao, aamPropSourceDao, aamDevSinkStatDao, aamTextSourceDao,
				aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
		
	}
	
	/**
	 * Category used when the web source is created, when priority is calculated and for one-shot
	 * playback, unless the test variant supplies another category.
	 */
	public static final NetspkEAamSourceCategory apiDefaultCategory = NetspkEAamSourceCategory.PAGING;
	
	/**
	 * Matching is exact and case-sensitive, so "http" or "Sip" is rejected with a 400 before
	 * dispatch.
	 */
	private static final List<String> allowedSessionTypes = List.of("HTTP", "SIP", "RTP", "WS");
	

	/**
	 * The target id is the zone prefix plus the child id; finding it already in newTargets means
	 * this request has already bound that child, so no second AamZoneBind row is saved. The set
	 * also collects the ids reported back to the client.
	 */
	void addZone(int zoneId, int zoneChildId, Set<String> newTargets) {
		String tId = TargetType.ZONE.getPrefix() + zoneChildId;
		if (newTargets.contains(tId)) {
			return;
		} 
		AamZoneBind zb = new AamZoneBind();
		zb.setChildid(zoneChildId);
		zb.setZoneid(zoneId);
		aamZoneBindDao.save(zb);
		newTargets.add(tId);
	}
	
	/**
	 * Same de-duplication as addZone but with the device prefix, so zone 5 and device 5 yield
	 * different ids and both can be bound.
	 */
	void addSink(int zoneId, int sinkId, Set<String> newTargets) {
		String tId = TargetType.DEVICE.getPrefix() + sinkId;
		if (newTargets.contains(tId)) {
			return;
		}
		AamZoneSink zs = new AamZoneSink();
		zs.setSinkid(sinkId);
		zs.setZoneid(zoneId);
		aamZoneSinkDao.save(zs);
		newTargets.add(tId);
	} 
	
	/**
	 * Resolves each target string through TargetsService and binds it to zoneId. A rejected target
	 * throws partway through the loop, after the earlier binds of this call were already saved;
	 * whether they persist depends on the caller's transaction.
	 */
	void addTargets(int zoneId, List<String> targets, Set<String> newTargets) {
		for (String target : targets) {
			Target t = targetsService.findTarget(target);
			switch(t.getType()) {
			case ZONE:
				// Only PHYSICAL or CONTENT zones may be nested; any other zone type, for example
				// another WEB_AUDIO_SESSION, is refused with a 400 naming the type and target.
				if (t.getZone().getTypeEnum() == NetspkEAamZoneType.PHYSICAL || t.getZone().getTypeEnum() == NetspkEAamZoneType.CONTENT) {
					addZone(zoneId, t.getTableId(), newTargets);
				} else {
					throw new AxisErrorException(prepareAxisErrorResponse(
							OperateExceptionCodes.AXIS_AAM_CAN_NOT_ADD_DESTINATION, 
							HttpStatus.BAD_REQUEST.value(), new Object[] {t.getZone().getTypeEnum(), target}));
				}
				break;
			case DEVICE:
				addSink(zoneId, t.getTableId(), newTargets);
				break;
			case SITE:
				throw new AxisErrorException(prepareAxisErrorResponse(
						OperateExceptionCodes.AXIS_AAM_CAN_NOT_ADD_SITE, 
						HttpStatus.BAD_REQUEST.value(), new Object[] {target}));
			// Any other target type, such as DEVICE_SOURCE, adds nothing and raises no error.
			default:
			}
		}
	}
	
	/**
	 * Order of the probes matters. RTP is tested first, then SIP, then two-way, and a zone
	 * matching none of them is reported as HTTP. Two-way and HTTP both read a web endpoint, so the
	 * two-way test must precede the fallback.
	 */
	public AudioSessionBaseType zone2Session(AamZone zone) {
		
		if (AudioSessionUtil.isRTPSession(aamPropSourceDao, aamRtpSourceDao, zone)) {
			return zone2SessionRTP(zone);
		} else if (AudioSessionUtil.isSIPSession(aamPropSourceDao, zone)) {
			return zone2SessionSIP(zone);
		} else if(AudioSessionUtil.isTwoWaySession(aamPropDao, aamPropSourceDao, aamDevSourceDao, zone)) {
			return zone2SessionTwoWay(zone);
		}
		
		return zone2SessionHTTP(zone);
	}
	
	/**
	 * A WS session carries the same codec and holdup data as an HTTP session, plus the duplex
	 * device found through a monitor source.
	 */
	private AudioSessionBaseType zone2SessionTwoWay(AamZone zone) {
		AudioSessionWS session = new AudioSessionWS();
		session.setType("WS");
		prepareSessionCommon(zone, session);
		prepareCodecAndHoldup(session, zone);
		
		session.setDuplexDevice(extractDuplexDevice(zone));
		return session;
	}
	
	/**
	 * Loads the zone's prop, turns each of its prop sources into the device source it points to,
	 * and keeps those with a monitor id. Only the first of these is used. Returns null when the
	 * prop has no sources or none is monitored.
	 */
	private DeviceWithSource extractDuplexDevice(AamZone zone) {
		
		DeviceWithSource deviceWithSource = null;
		AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());
		List<AamPropSource> propSources = this.aamPropSourceDao.findByPropId(aamProp.getId());
		if (propSources != null) {
			List<AamDevSource> devSources = propSources.stream()
					.map(propSource -> this.aamDevSourceDao.getAamDevSource(propSource.getSourceid()))
					.toList();
			List<AamDevSource> devSourcesWithMonitor = devSources.stream()
					.filter(devSource -> devSource.getMonitorid() != null)
					.toList();
			if (!devSourcesWithMonitor.isEmpty()) {
				deviceWithSource = new DeviceWithSource();
				// The monitor id names another device source; its devid locates the sink on the
				// same device, so the reported device id is a sink id under the DEVICE prefix,
				// matching how targets are written.
				AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(devSourcesWithMonitor.getFirst().getMonitorid());
				AamDevSink aamDevSink = aamDevSinkDao.getByDevId(aamDevSource.getDevid());
				
				deviceWithSource.setId(TargetType.DEVICE.getPrefix() + aamDevSink.getId());
				deviceWithSource.setSourceId(TargetType.DEVICE_SOURCE.getPrefix() + devSourcesWithMonitor.getFirst().getMonitorid());
			}
		}
		return deviceWithSource;
	}

	/**
	 * Returns null when no RTP source is found for the zone, and zone2Session then passes that
	 * null on.
	 */
	private AudioSessionRTP zone2SessionRTP(AamZone zone) {
		AudioSessionRTP result = null;
		AamRtpSource aamRtpSource = AudioSessionUtil.getRTPSessionSource(aamPropSourceDao, aamRtpSourceDao, zone);
		if (aamRtpSource != null) {
			AudioSessionRTP session = new AudioSessionRTP();
			session.setType("RTP");
			session.setCodecs(prepareCodecs(aamRtpSource.getPayloadTypes()));
			session.setPort(aamRtpSource.getPort());
			// The stored key bytes are shown to the API as Base64, the reverse of the decoding in
			// createRtpSession; a missing key stays null.
			String masterKeyStr = null;			
			if (aamRtpSource.getMasterkey() != null) {
				masterKeyStr = Base64.getEncoder().encodeToString(aamRtpSource.getMasterkey());
			}
			// The stored integer crypto-suite code is converted back to its enum for the response.
			session.setEncryption(new AudioSessionRTPEncryption(aamRtpSource.getEncryption(), 
							new SdpECryptoSuiteConverter().convertToEntityAttribute(aamRtpSource.getCryptosuite()), 
							masterKeyStr));
			session.setMulticastGroup(aamRtpSource.getMcastgroup());
			// prepareSessionCommon returns the object it was given, so the cast back to
			// AudioSessionRTP always holds.
			result = (AudioSessionRTP) prepareSessionCommon(zone, session);
		}
		return result;
	}
	
	/**
	 * Each stored payload-type row is mapped back to a codec profile from its codec, channel
	 * layout and sample rate, and it keeps the row's own payload type number.
	 */
	private List<AudioSessionRTPCodec> prepareCodecs(List<AamRtpSourcePt> payloadTypes) {
		List<AudioSessionRTPCodec> codecs = new ArrayList<AudioSessionRTPCodec>();
		payloadTypes.forEach(payloadType -> {
			AudioCodecEnum setting = AudioCodecEnum.fromData(
					payloadType.getAudiopropCodecEnum(),
					payloadType.getAudiopropChannellayoutEnum(),
					payloadType.getAudiopropSamplerate()
					);
			codecs.add(new AudioSessionRTPCodec(payloadType.getPayloadtype(), AudioSessionRTPCodec.AudioProfile.valueOf(setting)));
		});
		return codecs;
	}
	
	/**
	 * The extension and the duplex device both come from the zone's prop sources, which are loaded
	 * once and shared by the two extractors.
	 */
	private AudioSessionSIP zone2SessionSIP(AamZone zone) {
		AudioSessionSIP session = new AudioSessionSIP();
		session.setType("SIP");
		List<AamPropSource> aamPropSources = this.aamPropSourceDao.findByZone(zone.getId());
		
		session.setExtension(extractExtension(aamPropSources));
		session.setDuplexDevice(extractTalkbackDevice(aamPropSources));
		return (AudioSessionSIP) prepareSessionCommon(zone, session);	
	}
	
	/**
	 * Picks the first prop source whose source name starts with "API audio session " and that has
	 * a CCT user with a router number, and returns that number's prefix. deleteSIPPaging uses the
	 * same test to find what to remove. Returns null otherwise.
	 */
	private String extractExtension(List<AamPropSource> aamPropSources) {
		if (aamPropSources != null && !aamPropSources.isEmpty()) {
			for (AamPropSource aamPropSource : aamPropSources) {
				if (aamPropSource.getSource().getName() != null &&
						aamPropSource.getSource().getName().startsWith("API audio session ")) {
					if (aamPropSource.getSource().getCctUser() != null &&
							aamPropSource.getSource().getCctUser().getCctRouterNumber() != null) {
						return aamPropSource.getSource().getCctUser().getCctRouterNumber().getPrefixnum();
					}
				}			
			}
		}
		return null;
	}
	
	/**
	 * Takes the first prop source with a monitor id. The source id is that monitor id, and the
	 * device id is the sink of the device that owns the monitor source. Returns null when no
	 * source is monitored.
	 */
	private DeviceWithSource extractTalkbackDevice(List<AamPropSource> aamPropSources) {
		if (aamPropSources != null && !aamPropSources.isEmpty()) {
			for (AamPropSource aamPropSource : aamPropSources) {		
				if (aamPropSource.getSource().getMonitorid() != null) {
					DeviceWithSource deviceWithSource = new DeviceWithSource();
					deviceWithSource.setSourceId(TargetType.DEVICE_SOURCE.getPrefix() + aamPropSource.getSource().getMonitorid());
					
					AamDevSource devSource = aamDevSourceDao.getAamDevSourceWithDev(
							aamPropSource.getSource().getMonitorid());
					AamDevSink devSink = aamDevSinkDao.getByDevId(devSource.getAamDev().getId());
					deviceWithSource.setId(TargetType.DEVICE.getPrefix() + devSink.getId());
					
					return deviceWithSource;
				}
			}
		}
		return null;
	}

	/**
	 * The common fields are set before the web endpoint data; when no endpoint is found, codec and
	 * holdup stay unset.
	 */
	private AudioSessionHTTP zone2SessionHTTP(AamZone zone) {
		AudioSessionHTTP session = new AudioSessionHTTP();
		session.setType("HTTP");
		prepareSessionCommon(zone, session);	
		
		prepareCodecAndHoldup(session, zone);
		return session;
	}
	
	/**
	 * Does nothing when loadWebEndpoint finds no endpoint, so the session then has no codec
	 * object.
	 */
	private void prepareCodecAndHoldup(AudioSessionWebEndpoint session, AamZone zone) {
		AamWebEndpoint webEndpoint = loadWebEndpoint(zone);
		if (webEndpoint != null) {
			session.setHoldup(webEndpoint.getHolduptime());
			
			AudioSessionWSCodec codec = new AudioSessionWSCodec();
			codec.setCodec(webEndpoint.getAudiopropCodecEnum());
			// A bitrate of -1 is the stored marker for "not set", written by
			// prepareAamWebEndpoint. It is reported to the API as null, and so is a null bitrate
			// (no codec object given).
			if (webEndpoint.getAudiopropBitrate() == null || webEndpoint.getAudiopropBitrate().intValue() == -1) {
				codec.setBitrate(null);
			} else {
				codec.setBitrate(webEndpoint.getAudiopropBitrate());
			}
			codec.setSampleRate(webEndpoint.getAudiopropSamplerate());
			codec.setSampleFormat(webEndpoint.getAudiopropSampleformatEnum());
			codec.setCodec(webEndpoint.getAudiopropCodecEnum());
			codec.setChannelLayout(webEndpoint.getAudiopropChannellayoutEnum());
			
			session.setCodec(codec);
			session.setHoldup(webEndpoint.getHolduptime());
		}
	}
	
	/**
	 * Walks the zone's prop sources to device sources and returns the first web endpoint whose id
	 * equals a source's propid. prepareAamDevSource stores the endpoint id in propid for WEB
	 * sources.
	 */
	private AamWebEndpoint loadWebEndpoint(AamZone zone) {
		
		AamProp aamProp = aamPropDao.loadPropByZone(zone.getId());
		List<AamPropSource> propSources = this.aamPropSourceDao.findByPropId(aamProp.getId());
		List<AamWebEndpoint> aamWebEndpoints = null;
		if (propSources != null) {
			List<AamDevSource> devSources = propSources.stream()
					.map(propSource -> this.aamDevSourceDao.getAamDevSource(propSource.getSourceid()))
					.toList();
			// Sources without an endpoint row become null in getEndpointForDevSource and are
			// dropped here, so sources of other kinds do not stop the search.
			aamWebEndpoints = devSources.stream().map(this::getEndpointForDevSource).filter(Objects::nonNull).toList();
			return !aamWebEndpoints.isEmpty() ? aamWebEndpoints.getFirst() : null;
		}
		return null;
	}
	
	/**
	 * Turns a missing endpoint record into null instead of an exception, so one source without an
	 * endpoint does not fail the whole lookup.
	 */
	private AamWebEndpoint getEndpointForDevSource(AamDevSource aamDevSource) {
		try {
			return this.aamWebEndpointDao.getAamWebEndpoint(aamDevSource.getPropid());
		} catch (NoRecordException nre) {
			return null;
		}
	}

	/**
	 * The id is the zone id as a string, and prio is the ApiPriorityGroup name converted from the
	 * stored value. Nested zones are listed before device sinks, each with its prefix, and
	 * customId is the zone's clientid. The same object is returned so callers can cast it.
	 */
	private static AudioSessionBaseType prepareSessionCommon(AamZone zone, AudioSessionBaseType session) {
		session.setId(zone.getId().toString());
		session.setPrio(ApiPriorityGroup.convertToApiPriority(zone.getApipriority()).name());
		List<String> targets = new ArrayList<String>();
		targets.addAll(zone.getZoneBinds().stream()
				.map(zb -> TargetType.ZONE.getPrefix() + zb.getChildid()).toList());
		targets.addAll(zone.getZoneSinks().stream()
				.map(zb -> TargetType.DEVICE.getPrefix() + zb.getSinkid()).toList());
		session.setTargets(targets);
		session.setCustomId(zone.getClientid());
		return session;
	}
	
	/**
	 * Thin delegate for resolution by numeric session id; the custom-id path is
	 * getSessionByCustomId.
	 */
	public AamZone getSession(String audioSessionId) {
		return AudioSessionUtil.getSession(audioSessionId, aamZoneDao);
	}
	
	/**
	 * Any lookup exception, a null result or a zone of another type all produce the same 404. A
	 * custom id held by a non-session zone is therefore reported as not found.
	 */
	AamZone getSessionByCustomId(String customId) {
		AamZone zone;
		try {
			zone = this.aamZoneDao.getAamZoneWithChildrenByClientId(customId);
		} catch (Exception e) {
			throw new AxisErrorException(prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_CUSTOM_NOT_FOUND,
					HttpStatus.NOT_FOUND.value(), new Object[] {customId}));
		}
		if (zone == null || zone.getTypeEnum() != NetspkEAamZoneType.WEB_AUDIO_SESSION) {
			throw new AxisErrorException(prepareAxisErrorResponse(OperateExceptionCodes.AXIS_AAM_SESSION_CUSTOM_NOT_FOUND,
					HttpStatus.NOT_FOUND.value(), new Object[] {customId}));			
		}
		return zone;
	}
	
	/**
	 * Converts each session zone on its own, so each one is probed for RTP, SIP and two-way in
	 * turn.
	 */
	public List<AudioSessionBaseType> getAudioSessions() {
		final List<AamZone> zones = aamZoneDao.getZones(zoneTypes);
		return zones.stream().map(this::zone2Session).toList();
	}
	
	public AudioSessionBaseType getAudioSession(String audioSessionId) {
		final AamZone zone = AudioSessionUtil.getSession(audioSessionId, aamZoneDao);
		return zone2Session(zone);
	}
	
	public AamZone createAudioSession(List<String> targets, Set<String> newTargets, String prio, String customId) {
		return createAudioSession(targets, newTargets, prio, customId, false);
	}
	
	/**
	 * Creates the bare session zone on the first site returned, stores its priority and custom id,
	 * optionally registers it as temporary, creates its prop and binds the targets. newTargets is
	 * filled only when the caller passes a set; a null is replaced by a local set the caller never
	 * sees.
	 */
	public AamZone createAudioSession(List<String> targets, Set<String> newTargets, String prio, String customId, boolean temporary) {
		List<AamSite> sites = aamSiteDao.getAamSites();
		// With no site at all, the else branch answers 500 SITE_NOT_FOUND before anything is
		// saved.
		if (sites != null && !sites.isEmpty()) {
			final AamSite site = sites.getFirst();
			
			SourcePriorityGroup priorityGroup;
			// A null prio defaults to LOW; otherwise it must be an exact ApiPriorityGroup constant
			// name. For example "URGENTX" makes valueOf throw, which becomes a 400
			// UNKNOWN_PRIORITY.
			if (prio == null) {
				priorityGroup = SourcePriorityGroup.LOW;
			} else {
				try {
					priorityGroup = ApiPriorityGroup.convertToSourcePriority(ApiPriorityGroup.valueOf(prio));
				} catch (Exception e) {
					throw new AxisErrorException(prepareAxisErrorResponse(
							OperateExceptionCodes.AXIS_AAM_UNKNOWN_PRIORITY, 
							HttpStatus.BAD_REQUEST.value(), new Object[] {prio}));
				}
			}
			
			final AamZone zone = new AamZone();
			zone.setApipriority(priorityGroup.getId());
			zone.setSiteid(site.getId());
			zone.setName("API audio session");
			zone.setTypeEnum(NetspkEAamZoneType.WEB_AUDIO_SESSION);
			zone.setClientid(customId);
			// Every SaveException from the zone save is reported as CUSTOM_ID_EXISTS, whatever
			// caused it.
			try {
				aamZoneDao.save(zone);
			} catch (SaveException ex) {
				throw new AxisErrorException(prepareAxisErrorResponse(
						OperateExceptionCodes.AXIS_AAM_CUSTOM_ID_EXISTS, 
						HttpStatus.BAD_REQUEST.value(), new Object[] {}));
			}
			
			// Only the one-shot path passes true, so only its zones get a temporary record of type
			// ZONE.
			if (temporary) {
				AamTemporaryUtil.createAamTemporary(NetspkEAamTemporaryType.ZONE, zone.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
			}
			// Runs after the save, so the zone passed in already has its id.
			PropCategoryUtil.createAndSaveProp(zone, aamPropDao, aamPropCategoryDao, aamCategoryDao);
			// Null inputs are normalised so addTargets can iterate and add without null checks; a
			// null target list yields a zone with no targets.
			if (newTargets == null) {
				newTargets = new HashSet<String>();
			}
			if (targets == null) {
				targets = new ArrayList<String>();
			}
			addTargets(zone.getId(), targets, newTargets);
			return zone;
		} else {
			throw new AxisErrorException(prepareAxisErrorResponse(
					OperateExceptionCodes.AXIS_AAM_SITE_NOT_FOUND, 
					HttpStatus.INTERNAL_SERVER_ERROR.value(), new Object[] {}));
		}
	}
	
	/**
	 * The session object's class must match its type string, because the SIP, RTP and WS branches
	 * cast it. For example, type "SIP" on an HTTP session object fails with ClassCastException.
	 * createHttpSession casts to AudioSessionHTTP inside.
	 */
	@Transactional
	public AudioSessionBaseType createAudioSession(AudioSessionBaseType audioSession) {		
		if (audioSession.getType() == null || !allowedSessionTypes.contains(audioSession.getType())) {
			throw new AxisErrorException(prepareAxisErrorResponse(
					OperateExceptionCodes.AXIS_AAM_SESSION_TYPE_INVALID,
					HttpStatus.BAD_REQUEST.value(),
					new Object[] {audioSession.getType()}));
		}
		
		// Every string that passes the check above has a case here, so the trailing return null is
		// reached only if the list and the switch disagree.
		switch(audioSession.getType()) {
		case "HTTP":
			return createHttpSession(audioSession);
		case "SIP":
			return createSipSession((AudioSessionSIP) audioSession);
		case "RTP":
			return createRtpSession((AudioSessionRTP) audioSession);
		case "WS":
			return createTwowaySession((AudioSessionWS) audioSession);
		}
		return null;
	}
	
	/**
	 * Order: check and store the port, copy encryption settings, save the RTP source, write
	 * payload rows under its new id, register a device source for it, create the zone, and
	 * calculate priority. The response is then read back through zone2Session.
	 */
	private AudioSessionBaseType createRtpSession(AudioSessionRTP audioSession) {
		AamRtpSource aamRtpSource = new AamRtpSource();
		
		// The port is checked against other RTP sources and the SIP and media RTP settings. An
		// occupied port is refused, and the value stored is whatever PortUtil.getValidRTPPort
		// returns rather than the raw request value.
		if (audioSession.getPort() != null) {
		
			if (SourceUtil.isPortUsed(
					audioSession.getPort(),
					aamRtpSourceDao, sipStackCfgDao, mediaRtpInterfaceDao)) {
				throw AxisErrorException.reportInvalidValue("port", "Port occupied by other RTP source or by SIP settings");
			}
			
			Integer port = PortUtil.getValidRTPPort(audioSession.getPort(), netAddrRangeDao);
			
			aamRtpSource.setPort(port);
		} else {
			// A request without a port stores -1.
			aamRtpSource.setPort(-1);
		}
		aamRtpSource.setAd(true);
		aamRtpSource.setMcastgroup(audioSession.getMulticastGroup());
		// A blank group such as "  " is still stored as the group but leaves usemcastgroup false.
		aamRtpSource.setUsemcastgroup(audioSession.getMulticastGroup() != null && !audioSession.getMulticastGroup().isBlank());
		
		// With encryption marked on, both key and crypto suite are required (422 otherwise). After
		// that the suite and key are stored whenever present, even when encryption is off; a
		// missing suite is stored as 0 and a missing key as null.
		if (audioSession.getEncryption() != null) {
			aamRtpSource.setEncryption(audioSession.getEncryption().getEncrypted());
			// The key is Base64-decoded to raw bytes; a string that is not valid Base64 makes the
			// JDK decoder throw IllegalArgumentException.
			if(audioSession.getEncryption().getEncrypted()) {
				if (audioSession.getEncryption().getSrtpKey() == null) {
					throw new AxisErrorException(prepareAxisErrorResponse(
							OperateExceptionCodes.AXIS_AAM_SRTP_KEY_MISSING,
							HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
				}
				if (audioSession.getEncryption().getCryptosuite() ==null) {
					throw new AxisErrorException(prepareAxisErrorResponse(
							OperateExceptionCodes.AXIS_AAM_CRYPTOSUITE_MISSING,
							HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
				}
				aamRtpSource.setCryptosuite(audioSession.getEncryption().getCryptosuite().getCode());
				byte[] masterKeyByte = Base64.getDecoder().decode(audioSession.getEncryption().getSrtpKey());
				aamRtpSource.setMasterkey(masterKeyByte);
			}
			if (audioSession.getEncryption().getCryptosuite() != null) {
				aamRtpSource.setCryptosuite(audioSession.getEncryption().getCryptosuite().getCode());
			} else {
				aamRtpSource.setCryptosuite(0);
			}
			if (audioSession.getEncryption().getSrtpKey() != null) {
				byte[] masterKeyByte = Base64.getDecoder().decode(audioSession.getEncryption().getSrtpKey());
				aamRtpSource.setMasterkey(masterKeyByte);
			} else {
				aamRtpSource.setMasterkey(null);
			}
		}
		// Every SaveException from the RTP source save is reported as PORT_RANGE_OCCUPIED with
		// 422.
		try {
			aamRtpSource = this.aamRtpSourceDao.saveAamRtpSource(aamRtpSource);
		} catch (SaveException e) {
			throw new AxisErrorException(prepareAxisErrorResponse(
					OperateExceptionCodes.AXIS_AAM_PORT_RANGE_OCCUPIED, 
					HttpStatus.UNPROCESSABLE_ENTITY.value(), new Object[] {}));
		}
		
		// Runs after the save because payload rows need the generated RTP source id.
		updateRtpPayload(audioSession.getCodecs(), aamRtpSource.getId());
		
		AamDevSource aamDevSource = new AamDevSource();
		// The new device source refers to the RTP source by its id; the same object is later
		// passed to calculatePrioAndSave.
		SourceUtil.addRtpSource(aamDevSource, aamRtpSource.getId(), this.aamDevSourceDao, this.aamCategoryDao, this.aamSiteDao,
				aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
				
		// The response targets are the de-duplicated set, in HashSet order, not the request list.
		HashSet<String> newTargets = new HashSet<String>();
		AamZone zone = createAudioSession(audioSession.getTargets(), newTargets, audioSession.getPrio(), audioSession.getCustomId());
		
		audioSession.setId(zone.getId().toString());
		audioSession.setTargets(newTargets.stream().toList());
		
		// Runs before zone2Session, so the response is built from the saved source and zone.
		AudioSessionUtil.calculatePrioAndSave(zone, aamDevSource, aamPropSourceDao, apiDefaultCategory);
		AudioSessionBaseType result = zone2Session(zone);
		result.setTargets(newTargets.stream().toList());
		return result;
	}
	
	/**
	 * preparePaging fills the paging source and returns its prop id, and addPagingSource returns
	 * its category id. Both are applied only after the zone exists, and the source is saved once,
	 * at the end, after the duplex monitor is resolved.
	 */
	private AudioSessionBaseType createSipSession(AudioSessionSIP audioSession) {
		AamDevSource aamDevSource = new AamDevSource();
						
		// Both helpers run before the zone is created.
		Integer propId = SourceUtil.preparePaging(audioSession, aamDevSource, sipIntermediateService, cctRouterNumberDao);
		Integer categoryId = SourceUtil.addPagingSource(aamDevSource, aamDevSourceDao, aamDevSourceInputDao, aamCategoryDao);
				
		HashSet<String> newTargets = new HashSet<String>();
		AamZone zone = createAudioSession(audioSession.getTargets(), newTargets, audioSession.getPrio(), audioSession.getCustomId());
		
		audioSession.setId(zone.getId().toString());
		audioSession.setTargets(newTargets.stream().toList());
		
		aamDevSource.setPropid(propId);
		aamDevSource.setCategoryid(categoryId);
		// With a source id, its numeric part becomes the monitor, for example "dsc_12" gives 12,
		// and a device id given as well must belong to the same device. With only a device id, the
		// first source of that device is used. An id without "_" fails on index 1, and a
		// non-numeric part fails in Integer.valueOf.
		if (audioSession.getDuplexDevice() != null) {
			if (audioSession.getDuplexDevice().getSourceId() != null) {
				String splitSrcId = audioSession.getDuplexDevice().getSourceId().split("_")[1];
				aamDevSource.setMonitorid(Integer.valueOf(splitSrcId));
				if (audioSession.getDuplexDevice().getId() != null) {
					validateSinkHasSource(audioSession.getDuplexDevice().getId(), audioSession.getDuplexDevice().getSourceId());
				}
			} else {
				if (audioSession.getDuplexDevice().getId() != null) {
					String splitDevId = audioSession.getDuplexDevice().getId().split("_")[1];
					AamDevSink devSink = aamDevSinkDao.getAamDevSink(Integer.valueOf(splitDevId));
					AamDev aamDev = aamDevDao.getDeviceAndSinksAndSources(devSink.getDevid());
					// A device without sources leaves the monitor unset and raises no error,
					// unlike the WS path, which answers 404.
					if (aamDev.getDevSources() != null && !aamDev.getDevSources().isEmpty()) {
						AamDevSource devSource = aamDev.getDevSources().getFirst();
						aamDevSource.setMonitorid(devSource.getId());
					}
				}
			}
		}
		// The temporary DEV_SOURCE_REF record needs the id assigned by this save, so it must
		// follow it.
		aamDevSourceDao.saveAamDevSource(aamDevSource);
		AamTemporaryUtil.createAamTemporary(NetspkEAamTemporaryType.DEV_SOURCE_REF, aamDevSource.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
		AudioSessionUtil.calculatePrioAndSave(zone, aamDevSource, aamPropSourceDao, apiDefaultCategory);
		AudioSessionBaseType result = zone2Session(zone);
		result.setTargets(newTargets.stream().toList());
		return result;
	}
	
	/**
	 * Both ids are parsed by their part after "_", and the source and sink must share a devid. For
	 * example, source dsc_12 on device 3 with sink dev_7 on device 4 gives a 400 MISMATCHED_DSC.
	 */
	private void validateSinkHasSource(String devId, String sourceId) {
		String splitSrcId = sourceId.split("_")[1];
		String splitSinkId = devId.split("_")[1];
		
		AamDevSource devSource = aamDevSourceDao.getAamDevSourceWithDev(Integer.valueOf(splitSrcId));
		AamDevSink devSink = aamDevSinkDao.getAamDevSink(Integer.valueOf(splitSinkId));
		
		if (!devSource.getDevid().equals(devSink.getDevid())) {
			throw new AxisErrorException(prepareAxisErrorResponse(
					OperateExceptionCodes.AXIS_AAM_SESSION_MISMATCHED_DSC, 
					HttpStatus.BAD_REQUEST.value(), 
					new Object[] {sourceId, devId}));
		}
	}
	
	/**
	 * Creates the zone first, then the web endpoint and its WEB device source under the default
	 * category, and calculates priority. The request object itself is returned with only id and
	 * targets filled in, without a read-back through zone2Session.
	 */
	private AudioSessionBaseType createHttpSession(AudioSessionBaseType audioSession) {
		HashSet<String> new_targets = new HashSet<String>();
		AamZone zone = createAudioSession(audioSession.getTargets(), new_targets,
				audioSession.getPrio(), audioSession.customId);
		
		// The category is looked up by the code of the default PAGING category.
		final AamCategory category = aamCategoryDao.getByType(apiDefaultCategory.getCode());
		
		AamWebEndpoint aamWebEndpoint = prepareAamWebEndpoint((AudioSessionHTTP) audioSession);
		
		AamDevSource devSource = prepareAamDevSource(aamWebEndpoint, category);
		AudioSessionUtil.calculatePrioAndSave(zone, devSource, aamPropSourceDao, apiDefaultCategory);
		
		audioSession.setId(zone.getId().toString());
		audioSession.setTargets(new_targets.stream().toList());
		return audioSession;
	}

	/**
	 * Builds the same zone, endpoint and web source as the HTTP path, then resolves an optional
	 * duplex monitor before saving the source a second time.
	 */
	private AudioSessionBaseType createTwowaySession(AudioSessionWS audioSession) {
		HashSet<String> new_targets = new HashSet<String>();
		AamZone zone = createAudioSession(audioSession.getTargets(), new_targets,
				audioSession.getPrio(), audioSession.customId);
		
		final AamCategory category = aamCategoryDao.getByType(apiDefaultCategory.getCode());
		
		AamWebEndpoint aamWebEndpoint = prepareAamWebEndpoint(audioSession);
		
		AamDevSource devSource = prepareAamDevSource(aamWebEndpoint, category);
		AudioSessionUtil.calculatePrioAndSave(zone, devSource, aamPropSourceDao, apiDefaultCategory);
		
		// With no duplex device, the source keeps no monitor and the session is still created.
		if (audioSession.getDuplexDevice() != null) {
			DeviceWithSource deviceWithSource = audioSession.getDuplexDevice();
			Integer sinkId = deviceWithSource.getId() != null ? 
					Integer.valueOf(deviceWithSource.getId().split("_")[1]) : null;
			Integer srcId = deviceWithSource.getSourceId() != null ? 
					Integer.valueOf(deviceWithSource.getSourceId().split("_")[1]) : null;
			// An explicit source id must belong to the given sink's device (422 otherwise) and
			// must be enabled. With only a sink, that device's first source is used and must also
			// be enabled. Neither id gives 422 DEVICE_EMPTY.
			if (srcId != null) {
				if (sinkId != null) {
					List<Integer> sourceIds = aamDevSinkDao.getAamDevSinkWithDev(sinkId).getAamDev().getDevSources()
							.stream()
							.map(AamDevSourceBase::getId)
							.toList();
					if(!sourceIds.contains(srcId)) {
						throw new AxisErrorException(prepareAxisErrorResponse(
								OperateExceptionCodes.AXIS_AAM_SESSION_MISMATCHED_DSC,
								HttpStatus.UNPROCESSABLE_ENTITY.value(),
								new Object[] {"dsc_" + srcId, "dev_" + sinkId}));
					}
				}
				// Boolean.TRUE.equals treats a null enable flag as disabled, so such an input is
				// refused as well.
				if (!Boolean.TRUE.equals(aamDevSourceDao.getAamDevSource(srcId).getEnable())) {
					throw new AxisErrorException(prepareAxisErrorResponse(
							OperateExceptionCodes.AXIS_AAM_MONITOR_DEVICE_INPUT_DISABLED,
							HttpStatus.UNPROCESSABLE_ENTITY.value(),
							new Object[] {}));
				}
				devSource.setMonitorid(srcId);
			} else {
				// A missing sink surfaces as NoRecordException and becomes a 404 DEVICE_NOT_FOUND;
				// a device without sources gives 404 SOURCE_FOR_DEVICE_NOT_FOUND.
				if (sinkId != null) {
					try {
						AamDev aamDevForMonitor = aamDevSinkDao.getAamDevSinkWithDev(sinkId).getAamDev();
						if (aamDevForMonitor.getDevSources() != null && !aamDevForMonitor.getDevSources().isEmpty()) {
							AamDevSource devSourceMonitor = aamDevForMonitor.getDevSources().getFirst();
							if (!Boolean.TRUE.equals(devSourceMonitor.getEnable())) {
								throw new AxisErrorException(prepareAxisErrorResponse(
										OperateExceptionCodes.AXIS_AAM_MONITOR_DEVICE_INPUT_DISABLED,
										HttpStatus.UNPROCESSABLE_ENTITY.value(),
										new Object[] {}));
							}
							devSource.setMonitorid(devSourceMonitor.getId());
						} else {
							throw new AxisErrorException(prepareAxisErrorResponse(
									OperateExceptionCodes.AXIS_AAM_SOURCE_FOR_DEVICE_NOT_FOUND,
									HttpStatus.NOT_FOUND.value(),
									new Object[] {"dev_" + sinkId}));					
						}
					} catch (NoRecordException nre) {
						throw new AxisErrorException(prepareAxisErrorResponse(
								OperateExceptionCodes.AXIS_AAM_DEVICE_NOT_FOUND,
								HttpStatus.NOT_FOUND.value(),
								new Object[] {"dev_" + sinkId}));
					}
				} else {
					throw new AxisErrorException(prepareAxisErrorResponse(
							OperateExceptionCodes.AXIS_AAM_DEVICE_EMPTY,
							HttpStatus.UNPROCESSABLE_ENTITY.value(),
							new Object[] {}));
				}
			}
		}
		// The source was already saved in prepareAamDevSource; this second save stores the monitor
		// id set above.
		this.aamDevSourceDao.saveAamDevSource(devSource);
		
		audioSession.setId(zone.getId().toString());
		audioSession.setTargets(new_targets.stream().toList());
		return audioSession;
	}
	
	/**
	 * Fills and saves a web endpoint from the request, with codec OPUS whenever none is named.
	 */
	private AamWebEndpoint prepareAamWebEndpoint(AudioSessionWebEndpoint audioSession) {	
		AamWebEndpoint aamWebEndpoint = new AamWebEndpoint();
		aamWebEndpoint.setHolduptime(audioSession.getHoldup());
		// Without a codec object only the codec is set, so sample format, rate, layout and bitrate
		// stay unset.
		if (audioSession.getCodec() == null) {
			aamWebEndpoint.setAudiopropCodec(MediaEAudioCoding.OPUS.getCode());
		} else {
			if (audioSession.getCodec().getCodec() != null) {
				audioSession.getCodec().isCodecValid();
				aamWebEndpoint.setAudiopropCodecEnum((audioSession.getCodec().getCodec()));
			} else {
				aamWebEndpoint.setAudiopropCodec(MediaEAudioCoding.OPUS.getCode());
			}
			aamWebEndpoint.setAudiopropSampleformatEnum(audioSession.getCodec().getSampleFormat());
			aamWebEndpoint.setAudiopropSamplerate(audioSession.getCodec().getSampleRate());
			aamWebEndpoint.setAudiopropChannellayoutEnum(audioSession.getCodec().getChannelLayout());
			// A codec object without a bitrate stores -1, which prepareCodecAndHoldup later
			// reports as null.
			if (audioSession.getCodec().getBitrate() == null) {
				aamWebEndpoint.setAudiopropBitrate(-1);
			} else {
				aamWebEndpoint.setAudiopropBitrate(audioSession.getCodec().getBitrate());
			}
		}
		// Saved before returning so its id can become the device source's propid.
		this.aamWebEndpointDao.save(aamWebEndpoint);
		return aamWebEndpoint;
	}
	
	/**
	 * Creates the WEB device source named "API web" that points at the endpoint and the given
	 * category, saves it, and registers a temporary DEV_SOURCE_REF record under its new id.
	 */
	private AamDevSource prepareAamDevSource(AamWebEndpoint aamWebEndpoint, AamCategory category) {
		final AamDevSource devSource = new AamDevSource();
		devSource.setTypeEnum(NetspkEAamSourceType.WEB);
		devSource.setName("API web");
		// loadWebEndpoint relies on this link to find the endpoint from the zone.
		devSource.setPropid(aamWebEndpoint.getId());
		devSource.setCategoryid(category.getId());
		aamDevSourceDao.saveAamDevSource(devSource);
		// Needs the id assigned by the save above.
		AamTemporaryUtil.createAamTemporary(NetspkEAamTemporaryType.DEV_SOURCE_REF, devSource.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
		return devSource;
	}
	
	/**
	 * The type-specific cleanup runs first because it finds its records through the zone's prop
	 * sources, and only then is the zone deleted.
	 */
	@Transactional
	public void deleteAudioSession(String audioSessionId) {
		final AamZone zone = AudioSessionUtil.getSession(audioSessionId, aamZoneDao);
		// The WEB_AUDIO_SESSION type check guards both the RTP and the SIP branch.
		if (zone.getTypeEnum() == NetspkEAamZoneType.WEB_AUDIO_SESSION && AudioSessionUtil.isRTPSession(aamPropSourceDao, aamRtpSourceDao, zone)) {
			deleteRTPSession(zone);
		} else if (zone.getTypeEnum() == NetspkEAamZoneType.WEB_AUDIO_SESSION && AudioSessionUtil.isSIPSession(aamPropSourceDao, zone)) {
			deleteSIPPaging(zone);
		} else {
			// HTTP and WS sessions, and any zone of another type, fall through to playlist removal
			// with the flag false; the stop methods pass true.
			AudioSessionUtil.removePlayListFromZone(zone, false, audioSessionsDaos);
		}
		// Deleted last, after its dependent records.
		aamZoneDao.deleteZone(zone.getId());
		
	}
	
	/**
	 * Resolves the custom id with the same 404 rules as getSessionByCustomId and then reuses the
	 * id-based delete.
	 */
	@Transactional
	public void deleteAudioSessionByCustomId(String customId) {
		AamZone zone = getSessionByCustomId(customId);
		deleteAudioSession(String.valueOf(zone.getId()));
	}
	
	/**
	 * Only sources named with the "API audio session " prefix and having a CCT user with a router
	 * number are removed. For each, the router number, CCT user, device source and prop source
	 * rows are deleted in that order.
	 */
	private void deleteSIPPaging(AamZone zone) {
		List<AamPropSource> aamPropSources = this.aamPropSourceDao.findByZone(zone.getId());
		if (aamPropSources != null && !aamPropSources.isEmpty()) {
			for (AamPropSource aamPropSource : aamPropSources) {
				if (aamPropSource.getSource().getName() != null &&
						aamPropSource.getSource().getName().startsWith("API audio session ")) {
					if (aamPropSource.getSource().getCctUser() != null &&
							aamPropSource.getSource().getCctUser().getCctRouterNumber() != null) {
						CctRoutersNumber cctRoutersNumber = aamPropSource.getSource().getCctUser().getCctRouterNumber();
						CctUsers cctUser = aamPropSource.getSource().getCctUser();
						AamDevSource aamDevSource = aamPropSource.getSource();
						
						this.cctRouterNumberDao.delete(cctRoutersNumber.getId());
						this.cctUserDao.delete(cctUser.getId());
						this.aamDevSourceDao.deleteAamDevSource(aamDevSource.getId());
						this.aamPropSourceDao.delete(aamPropSource.getId().intValue());
					}
				}			
			}
		}
	}
	
	/**
	 * Handles sources of RTP type whose name starts with "API audio session RTP ". The RTP source
	 * row is found through the device source's propid, and it is deleted along with the linking
	 * prop source.
	 */
	private void deleteRTPSession(AamZone zone) {
		List<AamPropSource> aamPropSources = this.aamPropSourceDao.findByZone(zone.getId());
		if (aamPropSources != null && !aamPropSources.isEmpty()) {
			for (AamPropSource aamPropSource : aamPropSources) {
				if (aamPropSource.getSource().getName() != null &&
						aamPropSource.getSource().getType().equals(NetspkEAamSourceType.RTP.getCode()) &&
						aamPropSource.getSource().getName().startsWith("API audio session RTP ")) {
					AamDevSource aamDevSource = aamPropSource.getSource();
					this.aamRtpSourceDao.deleteAamRtpSource(aamDevSource.getPropid());
					this.aamPropSourceDao.delete(aamPropSource.getId().intValue());
				}
			}
		}
	}
	
	/**
	 * Playback is delegated with the flag false; the one-shot path passes true.
	 */
	@Transactional
	public void playAudioSessionFile(String audioSessionId, AudioSessionPlayFile fileIds) {
		final AamZone zone = AudioSessionUtil.getSession(audioSessionId, aamZoneDao);
		AudioSessionUtil.playAudioSessionFile(zone, fileIds, false, apiDefaultCategory, audioSessionsDaos);
	}
	
	/**
	 * Stopping reuses playlist removal with the flag true; deleteAudioSession passes false.
	 */
	@Transactional
	public void stopAudioSessionFile(String audioSessionId) {
		final AamZone zone = AudioSessionUtil.getSession(audioSessionId, aamZoneDao);
		AudioSessionUtil.removePlayListFromZone(zone, true, audioSessionsDaos);
	}
	
	/**
	 * Same as playAudioSessionFile, but the zone is found by custom id with the 404 rules of
	 * getSessionByCustomId.
	 */
	@Transactional
	public void playAudioSessionFileByCustomId(String customId, AudioSessionPlayFile fileIds) {		
		final AamZone zone = getSessionByCustomId(customId);
		AudioSessionUtil.playAudioSessionFile(zone, fileIds, false, apiDefaultCategory, audioSessionsDaos);
	}

	@Transactional
	public void stopAudioSessionFileByCustomId(String customId) {
		final AamZone zone = getSessionByCustomId(customId);
		AudioSessionUtil.removePlayListFromZone(zone, true, audioSessionsDaos);
	}
	
	/**
	 * The test variant takes its category from the request instead of the PAGING default.
	 */
	@Transactional
	public AudioSessionBaseType playOneShotAudioSessionTestFile(AudioSessionOneShotTest oneshotPlay) {
		return playOneShotAudioSessionFile(oneshotPlay, oneshotPlay.getCategoryType());
	}
	
	@Transactional
	public AudioSessionBaseType playOneShotAudioSessionFile(AudioSessionOneShot oneshotPlay) {
		return playOneShotAudioSessionFile(oneshotPlay, apiDefaultCategory);
	}
	
	/**
	 * Creates a temporary session zone, starts the files on it, and builds the response by hand
	 * without probing the zone.
	 */
	@Transactional
	public AudioSessionBaseType playOneShotAudioSessionFile(AudioSessionOneShot oneshotPlay, 
			NetspkEAamSourceCategory categoryType) {
		HashSet<String> new_targets = new HashSet<String>();
		// The final true makes the zone temporary through AamTemporaryUtil.
		AamZone zone = createAudioSession(
				oneshotPlay.getTargets(), 
				new_targets, 
				oneshotPlay.getPrio(), 
				oneshotPlay.getCustomId(), true);
		
		AudioSessionUtil.playAudioSessionFile(zone, oneshotPlay.getFiles(), true, categoryType, audioSessionsDaos);
		AudioSessionBaseType audioSession = new AudioSessionBaseType();
		audioSession.setId(zone.getId().toString());
		audioSession.setTargets(new_targets.stream().toList());
		audioSession.setType("HTTP");
		// prio here is the toString of the SourcePriorityGroup found by the stored id, whereas
		// prepareSessionCommon reports ApiPriorityGroup names.
		audioSession.setPrio(SourcePriorityGroup.getById(zone.getApipriority()).toString());
		audioSession.setCustomId(oneshotPlay.getCustomId());
		return audioSession;
	}
	
	/**
	 * Status lookup by session id goes entirely through AudioSessionUtil.
	 */
	@Transactional
	public AudioSessionStatus getAudioSessionStatus(String audioSessionId) {
		return AudioSessionUtil.getAudioSessionStatus(audioSessionId, audioSessionsDaos);
	}
	
	/**
	 * This overload takes a resolved zone and a status object and always passes the PAGING
	 * category.
	 */
	@Transactional
	public AudioSessionStatus getAudioSessionStatus(AamZone zone, AudioSessionStatus status) {
		return AudioSessionUtil.getAudioSessionStatus(zone, status, audioSessionsDaos, NetspkEAamSourceCategory.PAGING);
	}
	
	/**
	 * Replaces all payload rows of an RTP source: existing ones are deleted first, so the saved
	 * set equals the given codec list.
	 */
	private void updateRtpPayload(List<AudioSessionRTPCodec> codecs, int rtpSourceId) {
		aamRtpSourcePtDao.deleteAllByRtpSourceId(rtpSourceId);
		for (AudioSessionRTPCodec codec : codecs) {
			AudioCodecEnum setting = codec.getAudioProfile().getCodecSetting();
			AamRtpSourcePt aamRtpSourcePt = new AamRtpSourcePt();
			aamRtpSourcePt.setSourceid(rtpSourceId);
			// Dynamic profiles keep the client's payload type after a range check; static profiles
			// always store the profile's own number and ignore the requested one.
			if (setting.isDynamicPayload()) {
				validateDynamicPayload(codec.getAudioProfile().name(), codec.getPayloadType());
				aamRtpSourcePt.setPayloadtype(codec.getPayloadType());
			} else {
				aamRtpSourcePt.setPayloadtype(setting.getPayloadType());
			}
			aamRtpSourcePt.setAudiopropSampleformatEnum(codec.getAudioProfile().getSampleFormat());
			aamRtpSourcePt.setAudiopropCodecEnum(setting.getMediaEAudioCoding());
			aamRtpSourcePt.setAudiopropChannellayoutEnum(setting.getNetspkEChannelLayout());
			aamRtpSourcePt.setAudiopropSamplerate(setting.getSampleRate());
			aamRtpSourcePtDao.saveAamRtpSourcePt(aamRtpSourcePt);
		}
	}
	
	/**
	 * Accepts only payload types in the dynamic range from 96 to 127 inclusive; 95 or 128 give a
	 * 400 naming the codec profile.
	 */
	private void validateDynamicPayload(String codec, Integer payloadType) {
		// A null payloadType throws NullPointerException on unboxing here rather than reaching the
		// error response.
		if (payloadType >= 96 && payloadType <= 127) {
			return;
		}
		throw new AxisErrorException(prepareAxisErrorResponse(
				OperateExceptionCodes.AXIS_AAM_RTP_INVALID_PAYLOAD_TYPE,
				HttpStatus.BAD_REQUEST.value(), new Object[] {codec}));	
	}
	
}
