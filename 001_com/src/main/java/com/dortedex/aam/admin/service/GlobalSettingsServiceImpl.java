/*
 * Reads and writes the global settings of the private leader site: audio streaming and the TCP/TLS
 * message channels, library root paths, calendar and queue timeout, proxy, the site API user,
 * paging pre/post announcements, contacts, PTP and bonjour. Getters build JSON objects from DAO
 * rows, and some values come from globalSettingsIFService. Many updaters apply only the fields the
 * request marks dirty and then save through the DAOs. Several updaters set their own isolation
 * level and retry on failure. updateSchedulingAndContent and updateNetworkAdvanced group sections
 * and call the per-section methods, so all of their writes run in the caller's transaction.
 */
package com.dortedex.aam.admin.service;

import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_PASSWORD_MUST_BE_SET;
import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_PORTS_OCCUPIED;
import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_USERNAME_TAKEN;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.api.json.ContactData;
import com.dortedex.aam.admin.api.json.ContactJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSAudioJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSCalendarJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSLibrariesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSLibraryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSSiteApiJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetworkAdvancedJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.PtpJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.SchedulingAndContentJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.config.stomp.StompConnectionHolder;
import com.dortedex.aam.admin.db.model.sub.AamContact;
import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPgAnn;
import com.dortedex.aam.admin.db.model.sub.AamPgAnnBind;
import com.dortedex.aam.admin.db.model.sub.AamPgAnnItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;
import com.dortedex.aam.admin.db.model.sub.NetPtpPort;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.enums.AamPrePostOption;
import com.dortedex.aam.admin.orm.dao.AamContactDao;
import com.dortedex.aam.admin.orm.dao.AamGlobalPropDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnBindDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.MsgbtChanDao;
import com.dortedex.aam.admin.orm.dao.MsgbtLlTcpsrvDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.util.SourceUtil;

import cz.nn.admin.dao.net.NetIpPortStatDao;
import cz.nn.admin.model.base.NetIpPortStatBase;
import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.dao.SecDigestRealmsDao;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamContactType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnAction;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnTone;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.exception.SaveException;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"aamSiteDao", "secUserDao", "aamPropDao",
        "aamLibraryDao", "aamGlobalPropDao", "userManageDao", "realmsDao", "msgbtLlTcpsrvDao",
        "netIpPortStatService", "netIpPortStatDao", "msgbtChanDao", "globalSettingsIFService", "aamSessionQueueDao",
        "aamPgAnnDao", "aamPgAnnItemDao", "aamPgAnnBindDao", "stompConnectionHolder", "aamContactDao",
        "aamLibraryItemDao", "dsConf"}))
public class GlobalSettingsServiceImpl implements GlobalSettingsService {

	// One shared encoder produces the bcrypt hash stored for the site API user in
	// processSiteApiCredentials.
	private static final BCryptPasswordEncoder BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder();

	private final AamSiteDao aamSiteDao;

	private final SecUsersDao secUserDao;

	private final AamPropDao aamPropDao;

	private final AamLibraryDao aamLibraryDao;

	private final AamGlobalPropDao aamGlobalPropDao;

	private final UserManageDao userManageDao;

	private final SecDigestRealmsDao realmsDao;

	private final MsgbtLlTcpsrvDao msgbtLlTcpsrvDao;

	private final NetIpPortStatService netIpPortStatService;

	private final NetIpPortStatDao netIpPortStatDao;

	private final MsgbtChanDao msgbtChanDao;

	private final GlobalSettingsIFService globalSettingsIFService;

	private final AamSessionQueueDao aamSessionQueueDao;

	private final AamPgAnnDao aamPgAnnDao;

	private final AamPgAnnItemDao aamPgAnnItemDao;

	private final AamPgAnnBindDao aamPgAnnBindDao;

	private final StompConnectionHolder stompConnectionHolder;

	private final AamContactDao aamContactDao;

	private final AamLibraryItemDao aamLibraryItemDao;

	// correctItem looks this name up in the announcement library when an enabled pre-announcement
	// or caller announcement has no file.
	public static final String PRE_ANNOUNCEMENT_FILE = "announcement_start_48kHz_16bit.wav";

	// correctItem looks this name up for the post-announcement when its single item has no file.
	public static final String POST_ANNOUNCEMENT_FILE = "announcement_stop_48kHz_16bit.wav";

	// Copies only the category and root path of a library, which are the two fields getLibraries
	// reports.
	private static final class LibToJson implements Function<AamLibrary, GSLibraryJson> {
		@Override
		public GSLibraryJson apply(AamLibrary l) {
			GSLibraryJson gsLibraryJson = new GSLibraryJson();

			gsLibraryJson.setCategory(l.getCategoryEnum());
			gsLibraryJson.setRootPath(l.getRootpath());

			return gsLibraryJson;
		}

	}

	// Reused for every stream in getLibraries; it holds no state.
	LibToJson libToJsonMapper = new LibToJson();

	private final DSConf dsConf;

	// Copies id, type, name, email and phone number, so a client can see which stored row of each
	// type it got.
	private static final Function<AamContact, ContactData> CONV_CONTACT_TO_JSON = aamContact -> {
		ContactData contactData = new ContactData();

		contactData.setId(aamContact.getId());
		contactData.setType(aamContact.getTypeEnum());
		contactData.setName(aamContact.getName());
		contactData.setEmail(aamContact.getEmail());
		contactData.setPhoneNumber(aamContact.getPhonenumber());
		return contactData;
	};

	// Copies only name, phone and email; id and type are not touched. updateOrDeleteContact sets
	// the type itself, and the id of an existing row stays as it is so the save updates that row.
	private static final BiConsumer<AamContact, ContactData> DATA_TO_CONTACT = (aamContact, contactData) -> {

		aamContact.setName(contactData.getName());
		aamContact.setPhonenumber(contactData.getPhoneNumber());
		aamContact.setEmail(contactData.getEmail());

	};

	// region Audio

	@Override
	@Transactional(isolation = Isolation.READ_COMMITTED)
	@Retryable(value = Exception.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updateAudio(GSAudioJson gsAudioJson) throws ExecutionException, InterruptedException, NullPointerException {

		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
		// A site has at most the one property row read here. When none exists, a new one bound to
		// this site is built, and saveAamProp below stores it.
		Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(), NetspkEAamPropType.SITE.getCode());
		AamProp siteProp = aamPropOpt.orElseGet(() -> {
			AamProp aamProp = new AamProp();
			aamProp.setObjectid(aamSite.getId());
			aamProp.setObjecttypeEnum(NetspkEAamPropType.SITE);

			return aamProp;
		});

		// Only fields the request marks dirty are copied, so a partial request leaves the other
		// stored values unchanged.
		if (gsAudioJson.isDirtyField("audioProfile")) {
			siteProp.setAudioprofileid(gsAudioJson.getAudioProfile());
		}

		if (gsAudioJson.isDirtyField("outStreamPort")) {
			siteProp.setMcastport(gsAudioJson.getOutStreamPort());
		}

		if (gsAudioJson.isDirtyField("ttl")) {
			siteProp.setMcastttl(gsAudioJson.getTtl());
		}

		// Encryption is on only when the request sends the field as true. If the field is left
		// out, the crypt flag is kept, and a row without one starts with it off. getAudio reports
		// it as enabled only when crypt equals 1.
		if (gsAudioJson.isDirtyField("streamEncryptEnabled") && gsAudioJson.getStreamEncryptEnabled()) {
			siteProp.setCryptEnum(NetspkEAamDefaultBool.TRUE);
		} else if (gsAudioJson.isDirtyField("streamEncryptEnabled") || siteProp.getCrypt() == null) {
			siteProp.setCryptEnum(NetspkEAamDefaultBool.FALSE);
		}

		// The property row is saved before the port checks. A conflict thrown below still rolls it
		// back, because everything runs in the same transaction.
		aamPropDao.saveAamProp(siteProp);

		// The multicast and port ranges are not kept on the property row; they are passed to
		// globalSettingsIFService only when sent.
		if (gsAudioJson.isDirtyField("mCastRange")) {
			globalSettingsIFService.setMCastRange(gsAudioJson.getMCastRange());
		}

		if (gsAudioJson.isDirtyField("portRange")) {
			globalSettingsIFService.setPortRange(gsAudioJson.getPortRange());
		}

		// The code takes the first channel as TCP and the second as TLS, so the list must hold at
		// least two channels in that order.
		List<MsgbtChan> msgbtChanList = msgbtChanDao.getMsgbtChans();
		MsgbtChan tcpMsgbtChan = msgbtChanList.get(0);
		MsgbtChan tlsMsgbtChan = msgbtChanList.get(1);

		// Each server row is fetched by its channel's id, so a channel and its server share one
		// id.
		MsgbtLlTcpsrv tcpMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tcpMsgbtChan.getId());
		MsgbtLlTcpsrv tlsMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tlsMsgbtChan.getId());

		// The ports now configured for TCP and TLS are left out of this list, so sending the same
		// ports again does not report a conflict.
		List<Integer> portsInUse = getPorts(tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv);

		//if tls and tcp port should be set and one of those ports is in use -> error
		if (gsAudioJson.isDirtyField("tcpPort") && gsAudioJson.isDirtyField("tlsPort") &&
			portsInUse.stream().anyMatch(List.of(gsAudioJson.getTcpPort(), gsAudioJson.getTlsPort())::contains)) {
			// Example: the request marks tcpPort 5000 and tlsPort 5001 as dirty, and portsInUse is
			// [80, 5001]; 5001 matches, so the call fails with 409 CONFLICT. If only one of the
			// two ports is dirty, this check is skipped.
			throw new AxisErrorException(prepareAxisErrorResponse(
				AXIS_AAM_PORTS_OCCUPIED,
				HttpStatus.CONFLICT.value()));
		}
		prepareMsgBt(gsAudioJson, tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv, tcpMsgbtChan, tlsMsgbtChan);

	}

	// Builds five request values and five stored values in matching order: TCP port, TCP enabled,
	// TLS port, TLS enabled and TLS certificate id. It changes and saves the two channels and two
	// servers only when the lists differ. The request getters are read whether or not those fields
	// are dirty.
	private void prepareMsgBt(GSAudioJson gsAudioJson, MsgbtLlTcpsrv tcpMsgbtLlTcpsrv, MsgbtLlTcpsrv tlsMsgbtLlTcpsrv, MsgbtChan tcpMsgbtChan, MsgbtChan tlsMsgbtChan) {
		List<Serializable> dataJson = Arrays.asList(gsAudioJson.getTcpPort(), gsAudioJson.getTcpEnabled(), gsAudioJson.getTlsPort(), gsAudioJson.getTlsEnabled(), gsAudioJson.getCertId());
		List<Serializable> dataDb = Arrays.asList(tcpMsgbtLlTcpsrv.getCfg_port(), tcpMsgbtChan.getCfgEnable(), tlsMsgbtLlTcpsrv.getCfg_port(), tlsMsgbtChan.getCfgEnable(), tlsMsgbtLlTcpsrv.getCfg_tls_certid());

		// List.equals compares element by element with equals, so a request that repeats the
		// stored values leads to no writes at all.
		if (!dataJson.equals(dataDb)) {

			// Both channels enabled: TCP is turned on here, and setNetProperties turns on TLS,
			// sets both ports and turns TLS on for the TLS server.
			if (gsAudioJson.getTlsEnabled() && gsAudioJson.getTcpEnabled()) {
				tcpMsgbtChan.setCfgEnable(Boolean.TRUE);

				setNetProperties(gsAudioJson, tlsMsgbtChan, tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv);

			} else if (gsAudioJson.getTlsEnabled() && !gsAudioJson.getTcpEnabled()) {
				tcpMsgbtChan.setCfgEnable(Boolean.FALSE);
				setNetProperties(gsAudioJson, tlsMsgbtChan, tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv);

			} else if (!gsAudioJson.getTlsEnabled() && gsAudioJson.getTcpEnabled()) {
				tcpMsgbtChan.setCfgEnable(Boolean.TRUE);
				tlsMsgbtChan.setCfgEnable(Boolean.FALSE);

				tcpMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTcpPort());
				tcpMsgbtLlTcpsrv.setCfg_tls_on(false);

				tlsMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTlsPort());
				tlsMsgbtLlTcpsrv.setCfg_tls_on(false);
				setNullCert(gsAudioJson, tlsMsgbtLlTcpsrv);

			} else {
				tcpMsgbtChan.setCfgEnable(Boolean.FALSE);
				tlsMsgbtChan.setCfgEnable(Boolean.FALSE);

				tlsMsgbtLlTcpsrv.setCfg_tls_on(false);
				setNullCert(gsAudioJson, tlsMsgbtLlTcpsrv);
			}

			// All four rows are saved in every changed case, even when a branch did not modify one
			// of them.
			msgbtChanDao.saveMsgbtChanUnchecked(tcpMsgbtChan);
			msgbtChanDao.saveMsgbtChanUnchecked(tlsMsgbtChan);

			msgbtLlTcpsrvDao.save(tcpMsgbtLlTcpsrv);
			msgbtLlTcpsrvDao.save(tlsMsgbtLlTcpsrv);
		}
	}

	// Turns on the TLS channel and writes both ports. TLS is enabled only on the TLS server. The
	// certificate changes only when certId is dirty, so leaving certId out keeps the stored one.
	// The caller sets the TCP channel's enable flag.
	private void setNetProperties(GSAudioJson gsAudioJson, MsgbtChan tlsMsgbtChan, MsgbtLlTcpsrv tcpMsgbtLlTcpsrv, MsgbtLlTcpsrv tlsMsgbtLlTcpsrv) {
		tlsMsgbtChan.setCfgEnable(Boolean.TRUE);
		tcpMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTcpPort());
		tcpMsgbtLlTcpsrv.setCfg_tls_on(false);
		tlsMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTlsPort());
		tlsMsgbtLlTcpsrv.setCfg_tls_on(true);
		if (gsAudioJson.isDirtyField("certId")) {
			tlsMsgbtLlTcpsrv.setCfg_tls_certid(gsAudioJson.getCertId());
		}
	}

	// Clears the certificate only when the request sends certId as an explicit null. A missing
	// certId, or a non-null one, leaves the stored value unchanged.
	private void setNullCert(GSAudioJson gsAudioJson, MsgbtLlTcpsrv tlsMsgbtLlTcpsrv) {
		if (gsAudioJson.isDirtyField("certId") && gsAudioJson.getCertId() == null) {
			tlsMsgbtLlTcpsrv.setCfg_tls_certid(null);
		}
	}

	// Builds the audio view from the two message channels and their servers, plus the site
	// property row if there is one. The port range is always filled, while the multicast range and
	// the stream values appear only when the property row exists.
	@Override
	public GSAudioJson getAudio() {
		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
		Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(), NetspkEAamPropType.SITE.getCode());

		GSAudioJson gsAudioJson = new GSAudioJson();

		List<MsgbtChan> msgbtChanList = msgbtChanDao.getMsgbtChans();
		MsgbtChan tcpMsgbtChan = msgbtChanList.get(0);
		MsgbtChan tlsMsgbtChan = msgbtChanList.get(1);

		MsgbtLlTcpsrv tcpMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tcpMsgbtChan.getId());
		MsgbtLlTcpsrv tlsMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tlsMsgbtChan.getId());

		gsAudioJson.setTcpEnabled(tcpMsgbtChan.getCfgEnable());
		// A stored port of 0 is treated as not set and is returned as null. For example, cfg_port
		// 0 gives tcpPort null, and 5000 gives 5000.
		gsAudioJson.setTcpPort(tcpMsgbtLlTcpsrv.getCfg_port() != 0 ? tcpMsgbtLlTcpsrv.getCfg_port() : null);
		gsAudioJson.setTlsEnabled(tlsMsgbtChan.getCfgEnable());
		gsAudioJson.setTlsPort(tlsMsgbtLlTcpsrv.getCfg_port() != 0 ? tlsMsgbtLlTcpsrv.getCfg_port() : null);
		gsAudioJson.setCertId(tlsMsgbtLlTcpsrv.getCfg_tls_certid());

		if (aamPropOpt.isPresent()) {

			AamProp aamProp = aamPropOpt.get();

			gsAudioJson.setAudioProfile(aamProp.getAudioprofileid());
			// Encryption is reported as on only for crypt 1; any other stored value reads as off.
			gsAudioJson.setStreamEncryptEnabled(aamProp.getCrypt() == 1);
			gsAudioJson.setOutStreamPort(aamProp.getMcastport());
			gsAudioJson.setTtl(aamProp.getMcastttl());
			gsAudioJson.setMCastRange(globalSettingsIFService.getMCastRange());

		}

		gsAudioJson.setPortRange(globalSettingsIFService.getPortRange());

		return gsAudioJson;
	}

	// endregion

	// region Libraries

	@Override
	public GSLibrariesJson getLibraries() {
		// Every stored library is returned, one JSON entry per row, in the order findAll gives
		// them.
		List<AamLibrary> libraries = aamLibraryDao.findAll();
		List<GSLibraryJson> libsJson = libraries.stream().map(libToJsonMapper).toList();

		GSLibrariesJson gsLibrariesJson = new GSLibrariesJson();
		gsLibrariesJson.setLibraries(libsJson);

		return gsLibrariesJson;
	}

	@Override
	@Transactional(isolation = Isolation.REPEATABLE_READ)
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updateLibraries(GSLibrariesJson gsLibrariesJson) {
		List<GSLibraryJson> libraries = gsLibrariesJson.getLibraries();

		// Each category in the request is looked up and its row updated; categories not in the
		// request are left alone.
		for (GSLibraryJson gsLibraryJson : libraries) {
			AamLibrary aamLibrary = aamLibraryDao.findByCategory(gsLibraryJson.getCategory());

			aamLibrary.setRootpath(gsLibraryJson.getRootPath());
			// Each saved library gets syncdel set back to FALSE, whatever its value was before.
			aamLibrary.setSyncdel(Boolean.FALSE);

			aamLibraryDao.save(aamLibrary);
		}

	}

	// endregion

	// region Calendar

	@Override
	public GSCalendarJson getCalendar() {
		// The starting day comes from the single global property row, and the queue timeout from
		// the lifetime of the default session queue.
		AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
		AamSessionQueue aamSessionQueue = aamSessionQueueDao.getDefaultQueue();

		GSCalendarJson gsCalendarJson = new GSCalendarJson();

		gsCalendarJson.setStartingDay(aamGlobalProp.getFirstweekday());
		gsCalendarJson.setQueueTimeout(aamSessionQueue.getLifetime());

		return gsCalendarJson;
	}

	@Override
	@Transactional(isolation = Isolation.REPEATABLE_READ)
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updateCalendar(GSCalendarJson gsCalendarJson) {
		// The work is in a private method so updateSchedulingAndContent can run the same writes in
		// its own transaction. The retry and isolation settings here apply only to calls that come
		// through this public method.
		updateCalendarPrivate(gsCalendarJson);
	}

	private void updateCalendarPrivate(GSCalendarJson gsCalendarJson) {
		// There is no dirty check here: both the starting day and the queue lifetime are written
		// from the request on every call.
		AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
		aamGlobalProp.setFirstweekday(gsCalendarJson.getStartingDay());
		aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);

		AamSessionQueue aamSessionQueue = aamSessionQueueDao.getDefaultQueue();
		aamSessionQueue.setLifetime(gsCalendarJson.getQueueTimeout());

		aamSessionQueueDao.save(aamSessionQueue);
	}

	//end region

	// region Proxy

	@Override
	public GSProxyJson getProxy() {
		// The access type, host and port are read from the single global property row.
		AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();

		GSProxyJson proxyJson = new GSProxyJson();
		proxyJson.setAccessType(aamGlobalProp.getWsaccessEnum());
		proxyJson.setHost(aamGlobalProp.getWshost());
		proxyJson.setPort(aamGlobalProp.getWsport());

		return proxyJson;
	}

	@Override
	@Transactional(isolation = Isolation.REPEATABLE_READ)
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updateProxy(GSProxyJson proxyJson) {
		// Only dirty proxy fields are copied. The row is saved even when none is dirty.
		AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
		if (proxyJson.isDirtyField("accessType")) {
			aamGlobalProp.setWsaccessEnum(proxyJson.getAccessType());
		}
		if (proxyJson.isDirtyField("host")) {
			aamGlobalProp.setWshost(proxyJson.getHost());
		}
		if (proxyJson.isDirtyField("port")) {
			aamGlobalProp.setWsport(proxyJson.getPort());
		}
		aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
	}

	// endregion

	// region Site API

	@Override
	public GSSiteApiJson getSiteApi() {
		// The site API user is looked up by the leader site; enabled comes from the site row
		// itself.
		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
		SecUsers siteApiUser = secUserDao.getSiteApiSecUser(aamSite);

		GSSiteApiJson gsSiteApiJson = new GSSiteApiJson();

		gsSiteApiJson.setEnabled(aamSite.getEnable3rdapi());

		//in case user is not saved yet
		if (siteApiUser != null) {
			gsSiteApiJson.setUsername(siteApiUser.getLogin());
		}

		return gsSiteApiJson;
	}

	@Override
	@Transactional(isolation = Isolation.REPEATABLE_READ)
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updateSiteApi(GSSiteApiJson gsSiteApiJson) {
		// A null request, or one with enabled, password and username all null, changes nothing.
		if (gsSiteApiJson == null || gsSiteApiJson.getEnabled() == null && gsSiteApiJson.getPassword() == null && gsSiteApiJson.getUsername() == null)
			return;

		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();

		// The status and the credentials are handled separately, so a request can switch the API
		// on or off without touching the user.
		if (gsSiteApiJson.getEnabled() != null) {
			processSiteApiStatus(aamSite, gsSiteApiJson);
		}

		// A password alone is accepted and is hashed with the stored login, but a username without
		// a password is rejected with 422.
		if (gsSiteApiJson.getPassword() != null || gsSiteApiJson.getUsername() != null) {
			if (gsSiteApiJson.getUsername() != null && gsSiteApiJson.getPassword() == null) {
				throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_PASSWORD_MUST_BE_SET, HttpStatus.UNPROCESSABLE_ENTITY.value()));
			}

			processSiteApiCredentials(aamSite, gsSiteApiJson);
		}
	}

	// endregion

	// region Paging global

	@Override
	@Transactional(isolation = Isolation.REPEATABLE_READ)
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public VoipJson getPagingGlobal() {
		// Although it is a getter, this method can write. correctItem repairs the outgoing-begin,
		// outgoing-end and incoming-ready announcements before the view is read, which is why it
		// has its own isolation level and retry.
		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();

		aamPgAnnDao.getByFieldsNullableFile(
			NetspkEAamPgAnnType.OUTGOING_BEGIN.getCode(),
			NetspkEAamPgAnnOwnerType.SITE.getCode(),
			aamSite.getId()
		).ifPresent(
			globalPreAnn -> correctItem(globalPreAnn, PRE_ANNOUNCEMENT_FILE, false)
		);

		aamPgAnnDao.getByFieldsNullableFile(
			NetspkEAamPgAnnType.OUTGOING_END.getCode(),
			NetspkEAamPgAnnOwnerType.SITE.getCode(),
			aamSite.getId()
		).ifPresent(
			globalPostAnn -> correctItem(globalPostAnn, POST_ANNOUNCEMENT_FILE, false)
		);

		// The incoming caller announcement uses the same file as the pre-announcement, and
		// correctItem also adds a welcome tone for it.
		aamPgAnnDao.getByFieldsNullableFile(
			NetspkEAamPgAnnType.INCOMMING_READY.getCode(),
			NetspkEAamPgAnnOwnerType.SITE.getCode(),
			aamSite.getId()
		).ifPresent(
			globalCallerAnn -> correctItem(globalCallerAnn, PRE_ANNOUNCEMENT_FILE, true)
		);

		VoipJson voipJson = new VoipJson();

		// SourceUtil fills the pre/post fields from the site's announcements. The option is then
		// always reported as SYSTEM_DEFAULT.
		SourceUtil.setPrePost(
			NetspkEAamPgAnnOwnerType.SITE,
			aamSite.getId(),
			voipJson,
			aamPgAnnDao,
			aamPgAnnBindDao
		);

		voipJson.setPrePostOption(AamPrePostOption.SYSTEM_DEFAULT);

		return voipJson;
	}

	// Acts only when the first bind is enabled and has an announcement id, and the announcement
	// has exactly one item without a file. It then looks the file up by path in the announcement
	// library and sets it on that item. If the file is not found, nothing is changed. For the
	// caller announcement, a PLAY_TONE WELCOME item is also created with sequence 1.
	private void correctItem(final AamPgAnn aamPgAnn, final String filePath, final boolean hasCallerSignalTone) {
		//If there should be file and file is missing, add file if found
		if (aamPgAnn.getAamPgAnnBinds().get(0).getEnable() && aamPgAnn.getAamPgAnnBinds().get(0).getPgannid() != null && aamPgAnn.getAamPgAnnItems().size() == 1 && aamPgAnn.getAamPgAnnItems().get(0).getFileid() == null) {
			AamPgAnnItem aamPgAnnItem = aamPgAnn.getAamPgAnnItems().get(0);

			List<AamLibraryItem> aamLibraryItems = aamLibraryItemDao.findFilesByLibIdAndPaths(NetspkEAamSourceCategory.ANNOUNCEMENT.getCode(), List.of(filePath));
			if (aamLibraryItems.isEmpty()) {
				return;
			}

			aamPgAnnItem.setFileid(aamLibraryItems.get(0).getId());
			aamPgAnnItemDao.update(aamPgAnnItem);

			if (hasCallerSignalTone) {
				AamPgAnnItem pgAnnItemCallerSignal = new AamPgAnnItem();
				pgAnnItemCallerSignal.setPgannid(aamPgAnn.getId());
				pgAnnItemCallerSignal.setSequence(1);
				pgAnnItemCallerSignal.setAction(NetspkEAamPgAnnAction.PLAY_TONE.getCode());
				pgAnnItemCallerSignal.setTone(NetspkEAamPgAnnTone.WELCOME.getCode());
				aamPgAnnItemDao.create(pgAnnItemCallerSignal);
			}
		}
	}

	@Override
	@Transactional(isolation = Isolation.REPEATABLE_READ)
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updatePagingGlobal(VoipJson voipJson) {
		updatePagingGlobalPrivate(voipJson);
	}

	// Pre and post settings are handled independently, each only when its enabled flag is dirty.
	// The matching file id is passed along even if the request did not mark it dirty.
	private void updatePagingGlobalPrivate(VoipJson voipJson) {
		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();

		if (voipJson.isDirtyField("preEnabled")) {
			updatePrePost(
				NetspkEAamPgAnnType.OUTGOING_BEGIN,
				voipJson.isPreEnabled(),
				voipJson.getPreFileId(),
				aamSite.getId()
			);
		}

		if (voipJson.isDirtyField("postEnabled")) {
			updatePrePost(
				NetspkEAamPgAnnType.OUTGOING_END,
				voipJson.isPostEnabled(),
				voipJson.getPostFileId(),
				aamSite.getId()
			);
		}
	}

	// endregion

	// region Contacts

	@Override
	public ContactJson getContacts() {
		// For each of the SYSTEM and CONTENT types, the first matching contact is returned; a type
		// with no stored row stays unset in the result.
		ContactJson result = new ContactJson();

		List<AamContact> contacts = aamContactDao.getContacts();
		Optional<AamContact> contactOpt = contacts.stream().filter(contact -> contact.getTypeEnum().equals(NetspkEAamContactType.SYSTEM))
				.findFirst();
		contactOpt.ifPresent(aamContact -> result.setSystem(CONV_CONTACT_TO_JSON.apply(aamContact)));

		contactOpt = contacts.stream().filter(contact -> contact.getTypeEnum().equals(NetspkEAamContactType.CONTENT)).findFirst();
		contactOpt.ifPresent(aamContact -> result.setContent(CONV_CONTACT_TO_JSON.apply(aamContact)));

		return result;
	}

	@Override
	public void updateContacts(final ContactJson contactJson) {
		// Contacts are read once and shared by both updates. A dirty field sent as null deletes
		// that type's contact.
		List<AamContact> contacts = aamContactDao.getContacts();

		if (contactJson.isDirtyField("system")) {
			updateOrDeleteContact(contacts, contactJson.getSystem(), NetspkEAamContactType.SYSTEM);
		}

		if (contactJson.isDirtyField("content")) {
			updateOrDeleteContact(contacts, contactJson.getContent(), NetspkEAamContactType.CONTENT);
		}
	}

	// endregion

	@Override
	@Transactional
	@Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public void updateSchedulingAndContent(SchedulingAndContentJson schedulingAndContentJson) {
		// Each section runs only when dirty. Both call the private methods directly, so they share
		// this method's single transaction and retry.
		if (schedulingAndContentJson.isDirtyField("calendar")) {
			updateCalendarPrivate(schedulingAndContentJson.getCalendar());
		}

		if (schedulingAndContentJson.isDirtyField("paging")) {
			updatePagingGlobalPrivate(schedulingAndContentJson.getPaging());
		}
	}

	// region Network ptp

	@Override
	public PtpJson getPtp() {
		// Only the PTP port with the lowest id is read. With no rows, an empty PtpJson is
		// returned.
		Relation<NetPtpPort> relation = new Relation<>(NetPtpPort.class);
		PtpJson ptpJson = new PtpJson();

		relation.selectOneOpt(dsConf, "ORDER by id ASC LIMIT 1", Map.of())
				.ifPresent(
						netPtpPort -> {
							ptpJson.setEnabled(netPtpPort.getEnable());
							ptpJson.setIeee1588(netPtpPort.getIeee1588());
							ptpJson.setDomain(netPtpPort.getDomain());
							ptpJson.setGeneralPort(netPtpPort.getGeneralport());
							ptpJson.setEventPort(netPtpPort.getEventport());
							ptpJson.setMcastGroup(netPtpPort.getMcastgroup());
						}
				);

		return ptpJson;
	}

	@Override
	public void updatePtp(final PtpJson ptpJson) {
		// The same lowest-id row is updated with only the dirty fields; if no row exists, nothing
		// is saved.
		Relation<NetPtpPort> relation = new Relation<NetPtpPort>(NetPtpPort.class).withNonUpdatableNulls();

		relation.selectOneOpt(dsConf, "ORDER by id ASC LIMIT 1", Map.of())
				.ifPresent(
						netPtpPort -> {
							if (ptpJson.isDirtyField("enabled")) {
								netPtpPort.setEnable(ptpJson.getEnabled());
							}

							if (ptpJson.isDirtyField("ieee1588")) {
								netPtpPort.setIeee1588(ptpJson.getIeee1588());
							}

							if (ptpJson.isDirtyField("domain")) {
								netPtpPort.setDomain(ptpJson.getDomain());
							}

							if (ptpJson.isDirtyField("generalPort")) {
								netPtpPort.setGeneralport(ptpJson.getGeneralPort());
							}

							if (ptpJson.isDirtyField("eventPort")) {
								netPtpPort.setEventport(ptpJson.getEventPort());
							}

							if (ptpJson.isDirtyField("mcastGroup")) {
								netPtpPort.setMcastgroup(ptpJson.getMcastGroup());
							}

							relation.save(dsConf, netPtpPort);
						}
				);
	}

	@Override
	@Transactional
	public void updateNetworkAdvanced(NetworkAdvancedJson networkAdvancedJson) {
		// PTP goes through updatePtp, and bonjour is passed to globalSettingsIFService, each only
		// when dirty.
		if (networkAdvancedJson.isDirtyField("ptp")) {
			updatePtp(networkAdvancedJson.getPtp());
		}

		if (networkAdvancedJson.isDirtyField("bonjour")) {
			globalSettingsIFService.setBonjourGlobal(networkAdvancedJson.getBonjour());
		}
	}

	@Override
	public NetworkAdvancedJson getNetworkAdvanced() {
		// Combines the PTP view from getPtp with the bonjour setting from globalSettingsIFService.
		NetworkAdvancedJson networkAdvancedJson = new NetworkAdvancedJson();

		networkAdvancedJson.setPtp(getPtp());
		networkAdvancedJson.setBonjour(globalSettingsIFService.getBonjourGlobal());

		return networkAdvancedJson;
	}

	// endregion

	// region Internal

	private void updateOrDeleteContact(List<AamContact> contacts, ContactData contactData, NetspkEAamContactType type) {
		// Uses the existing contact of this type, or a new one without an id when none exists.
		AamContact content = contacts.stream().filter(contact -> contact.getTypeEnum().equals(type)).findAny().orElse(new AamContact());

		// With null data, the contact is deleted only when a stored row of this type exists;
		// otherwise nothing happens.
		if (contactData == null) {
			if (content.getId() != null) {
				aamContactDao.deleteByType(type);
			}
		} else {
			// The data is copied and the type is set before the save. A new contact gets created
			// and an existing one is updated.
			DATA_TO_CONTACT.accept(content, contactData);
			content.setTypeEnum(type);

			aamContactDao.save(content);
		}
	}

	// Sets up the site announcement of the given type. Enabled without a file only re-enables an
	// existing bind and creates nothing. Enabled with a file either creates the announcement
	// through SourceUtil or replaces the file on its first item and enables its first bind.
	// Disabled turns the first bind off. Only the first bind and the first item of an existing
	// announcement are touched.
	private void updatePrePost(NetspkEAamPgAnnType annType, boolean prePostEnabled, Integer fileId, int siteId) {
		Optional<AamPgAnn> pgAnnOpt = aamPgAnnDao
				.getByFields(annType.getCode(), NetspkEAamPgAnnOwnerType.SITE.getCode(), siteId);
		if (prePostEnabled && fileId == null) {
			if (pgAnnOpt.isPresent()) {
				AamPgAnnBind bind = pgAnnOpt.get().getAamPgAnnBinds().get(0);
				bind.setEnable(true);
				aamPgAnnBindDao.update(bind);
			}
		} else if (prePostEnabled) {
			if (!pgAnnOpt.isPresent()) {
				SourceUtil.createPrePost(
					fileId,
					annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN) ? "Pre-Announcement" : "Post-Announcement",
					annType,
					siteId,
					NetspkEAamPgAnnOwnerType.SITE,
					aamPgAnnDao,
					aamPgAnnItemDao,
					aamPgAnnBindDao,
					true
				);
			} else {
				AamPgAnnItem item = pgAnnOpt.get().getAamPgAnnItems().get(0);
				item.setFileid(fileId);
				aamPgAnnItemDao.update(item);

				AamPgAnnBind bind = pgAnnOpt.get().getAamPgAnnBinds().get(0);
				bind.setEnable(true);
				aamPgAnnBindDao.update(bind);
			}
		} else if (pgAnnOpt.isPresent()) {
			AamPgAnnBind bind = pgAnnOpt.get().getAamPgAnnBinds().get(0);
			bind.setEnable(false);
			aamPgAnnBindDao.update(bind);
		}


		// The pre-announcement setting also drives the incoming caller announcement: its bind
		// follows the enabled flag.
		if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
			Optional<AamPgAnnBind> bindIncomingOptional = aamPgAnnBindDao.getByFields(NetspkEAamPgAnnType.INCOMMING_READY.getCode(), NetspkEAamPgAnnOwnerType.SITE.getCode(), siteId);
			if (bindIncomingOptional.isPresent()) {
				AamPgAnnBind bind = bindIncomingOptional.get();
				bind.setEnable(prePostEnabled);
				aamPgAnnBindDao.update(bind);
				// With a new file, the first caller item that has a file gets the new file. This
				// relies on the caller announcement already having such an item.
				if (fileId != null && Boolean.TRUE.equals(prePostEnabled)) {
					Optional<AamPgAnn> pgAnnCallerOpt = aamPgAnnDao.getByFields(NetspkEAamPgAnnType.INCOMMING_READY.getCode(), NetspkEAamPgAnnOwnerType.SITE.getCode(), siteId);
					pgAnnCallerOpt.ifPresent(callerPgAnn -> {
						AamPgAnnItem itemCaller = callerPgAnn.getAamPgAnnItems().stream().filter(aamPgAnnItem -> aamPgAnnItem.getFileid() != null).findFirst().get();
						itemCaller.setFileid(fileId);
						aamPgAnnItemDao.update(itemCaller);
						// Items are read again from the DAO so the welcome tone is added only
						// once. For example, items [PLAY_FILE] get a PLAY_TONE with sequence 1,
						// and [PLAY_FILE, PLAY_TONE] get nothing.
						if (aamPgAnnItemDao.getByAnnId(callerPgAnn.getId()).stream().noneMatch(aamPgAnnItem -> aamPgAnnItem.getAction() == NetspkEAamPgAnnAction.PLAY_TONE.getCode())) {
							AamPgAnnItem itemCallerSignal = new AamPgAnnItem();
							itemCallerSignal.setPgannid(callerPgAnn.getId());
							itemCallerSignal.setSequence(1);
							itemCallerSignal.setAction(NetspkEAamPgAnnAction.PLAY_TONE.getCode());
							itemCallerSignal.setTone(NetspkEAamPgAnnTone.WELCOME.getCode());
							aamPgAnnItemDao.create(itemCallerSignal);
						}
					});
				}
			} else if (prePostEnabled) {
				// When no caller bind exists and the pre-announcement is enabled, a
				// "Global-Caller-Tone" announcement is created with an incoming-ready bind, a
				// PLAY_FILE item with sequence 0 and a PLAY_TONE WELCOME item with sequence 1. The
				// file item takes fileId even when it is null.
				AamPgAnn aamPgAnn = new AamPgAnn();
				aamPgAnn.setName("Global-Caller-Tone");
				int pgAnnCallerToneId = aamPgAnnDao.create(aamPgAnn);
				AamPgAnnBind bindIncoming = new AamPgAnnBind();
				bindIncoming.setType(NetspkEAamPgAnnType.INCOMMING_READY.getCode());
				bindIncoming.setPgannid(pgAnnCallerToneId);
				bindIncoming.setOwnertype(NetspkEAamPgAnnOwnerType.SITE.getCode());
				bindIncoming.setOwnerid(siteId);
				aamPgAnnBindDao.create(bindIncoming);
				AamPgAnnItem pgAnnItemCaller = new AamPgAnnItem();
				pgAnnItemCaller.setPgannid(pgAnnCallerToneId);
				pgAnnItemCaller.setSequence(0);
				pgAnnItemCaller.setAction(NetspkEAamPgAnnAction.PLAY_FILE.getCode());
				pgAnnItemCaller.setFileid(fileId);
				aamPgAnnItemDao.create(pgAnnItemCaller);
				AamPgAnnItem pgAnnItemCallerSignal = new AamPgAnnItem();
				pgAnnItemCallerSignal.setPgannid(pgAnnCallerToneId);
				pgAnnItemCallerSignal.setSequence(1);
				pgAnnItemCallerSignal.setAction(NetspkEAamPgAnnAction.PLAY_TONE.getCode());
				pgAnnItemCallerSignal.setTone(NetspkEAamPgAnnTone.WELCOME.getCode());
				aamPgAnnItemDao.create(pgAnnItemCallerSignal);
			}
		}
	}

	// The site row is written only when the flag is unset or differs from the request, so
	// repeating the current value saves nothing. updateSiteApi calls this only with a non-null
	// enabled flag.
	private void processSiteApiStatus(AamSite aamSite, GSSiteApiJson gsSiteApiJson) {
		if (aamSite.getEnable3rdapi() == null || gsSiteApiJson.getEnabled().booleanValue() != aamSite.getEnable3rdapi().booleanValue()) {
			aamSite.setEnable3rdapi(gsSiteApiJson.getEnabled());
			aamSiteDao.saveAamSite(aamSite);
			if (gsSiteApiJson.getEnabled() != null && !gsSiteApiJson.getEnabled()) {
				// Turning the API off also closes every STOMP session whose URI ends with the
				// notifications path, so subscribers connected through it are cut off.
				stompConnectionHolder.closeAllSessionsByUriEnd("/api/v1.1/notifications");
			}
		}
	}

	// Creates or updates the site API user. It checks that a new login is not taken, stores a
	// bcrypt hash and a digest hash for the password, and then either assigns the "Operational
	// API" role to a new user or saves an existing one and disconnects its old sessions.
	private void processSiteApiCredentials(AamSite aamSite, GSSiteApiJson gsSiteApiJson) {
		SecUsers secUser = secUserDao.getSiteApiSecUser(aamSite);

		boolean needsRole = false;

		String encryptedPwd = null;

		// if no secUser in db, create one; its login must come with the request
		if (secUser == null) {
			Validate.notNull(gsSiteApiJson.getUsername(), "username");
			secUser = prepareSiteApiSecUser(aamSite);
			needsRole = true;
		}

		// The name is captured before any rename, so disconnectUser below targets the name the
		// open sessions belong to.
		String oldName = secUser.getName();
		if (gsSiteApiJson.getUsername() != null) {
			// The uniqueness check runs only when the login changes; sending the current login
			// again passes.
			if (!gsSiteApiJson.getUsername().equals(secUser.getLogin())) {
				if (secUserDao.checkLoginExists(gsSiteApiJson.getUsername())) {
					throw new AxisErrorException(prepareAxisErrorResponse(AXIS_AAM_USERNAME_TAKEN, HttpStatus.CONFLICT.value()));
				}

			}
			secUser.setLogin(gsSiteApiJson.getUsername());
			secUser.setName(gsSiteApiJson.getUsername());

		}

		if (gsSiteApiJson.getPassword() != null) {
			// The digest hash is computed over login, realm and password, so it uses the new login
			// when one is sent. For example, a password-only request hashes with the stored login.
			String login = gsSiteApiJson.getUsername();
			if (login == null || login.isEmpty()) {
				login = secUser.getLogin();
			}

			encryptedPwd = EncryptUtils.getDigestHash(login, "NnLibRealm", gsSiteApiJson.getPassword());
			secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(gsSiteApiJson.getPassword()));

			// if the id is null, it needs to be saved
			if (secUser.getId() == null) {
				// The digest hash record below is found by user id, so a new user must be saved
				// first to get one. A new user always reaches this point, since updateSiteApi
				// requires a password with a username.
				secUserDao.saveSecUser(secUser);
			}
		}

		// if encoded password is ready, store it
		if (encryptedPwd != null) {
			// The realm name must match the one used to compute the hash above.
			SecDigestRealms realm = realmsDao.getByName("NnLibRealm");
			SecUsersDigestHash hash = userManageDao.getDigestHashRecord(secUser.getId(), realm.getId());

			hash.setHash(encryptedPwd);
			userManageDao.saveDigestHash(hash);
		}

		// A new user is converted to the web security user type and passed to updateUser with the
		// "Operational API" role. An existing user is saved directly, and the sessions under its
		// old name are dropped.
		if (needsRole) {
			//for passing SecUsers objects directly to userManageDao.updateUser method
			cz.nn.common.spring.web.security.model.sub.SecUsers webSecUser = new cz.nn.common.spring.web.security.model.sub.SecUsers();

			webSecUser.setOwnerType(secUser.getOwnerType());
			webSecUser.setLogin(secUser.getLogin());
			webSecUser.setName(secUser.getName());
			webSecUser.setId(secUser.getId());
			webSecUser.setBcrypthash(secUser.getBcrypthash());
			webSecUser.setDefaultroleid(secUser.getDefaultroleid());
			webSecUser.setEmail(secUser.getEmail());
			webSecUser.setExternalid(secUser.getExternalid());
			webSecUser.setLanguage(secUser.getLanguage());
			webSecUser.setOwnerId(secUser.getOwnerId());
			webSecUser.setVerified(secUser.isVerified());

			userManageDao.updateUser(webSecUser, Set.of("Operational API"));
		} else {
			secUserDao.saveSecUser(secUser);
			stompConnectionHolder.disconnectUser(oldName);
		}
	}

	// Only the owner type and site id are set here; the login, name and password are filled in by
	// processSiteApiCredentials.
	private SecUsers prepareSiteApiSecUser(AamSite aamSite) {
		SecUsers siteApiSecUser = new SecUsers();

		siteApiSecUser.setOwnerTypeEnum(SecEUserOwnerType.SITE);
		siteApiSecUser.setOwnerId(aamSite.getId());

		return siteApiSecUser;
	}

	//Ports currently in use, excluding the ones configured for tcp and tls
	private List<Integer> getPorts(MsgbtLlTcpsrv tcp, MsgbtLlTcpsrv tls) throws ExecutionException, InterruptedException {
		// A one-thread scheduler runs the delayed read. Closing it at the end of the try shuts it
		// down after the task.
		try (ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1)) {
			// Keeps only ports marked as own and drops the two configured ports. For example, own
			// ports [80, 5000, 5001] with TCP 5000 and TLS 5001 give [80].
			Callable<List<Integer>> taskGetPorts = () -> netIpPortStatDao.getIpPortStats().stream()
																											 .filter(NetIpPortStatBase::getOwn)
																											 .map(NetIpPortStatBase::getPort)
																											 .filter(i -> !i.equals(tcp.getCfg_port()) && !i.equals(tls.getCfg_port()))
																											 .toList();
			// The used-port statistics are refreshed first, and the read is scheduled 100 ms later
			// so it sees the result.
			netIpPortStatService.updateUsedPorts();

			// getIpPortStats scheduled after 100 ms
			ScheduledFuture<List<Integer>> scheduledFuture = executorService.schedule(taskGetPorts, 100, TimeUnit.MILLISECONDS);

			// get blocks until the delayed read finishes. A failure in the read arrives as
			// ExecutionException and is passed on to updateAudio's caller.
			return scheduledFuture.get();
		}
	}

	// endregion

}
