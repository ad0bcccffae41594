/*
 * Manages SIP server records: it creates SIP security users with their digest hashes, deletes SIP
 * clients and trunks with the rows that hang off them, creates a paging VoIP endpoint, and reads
 * and rewrites a SIP server's RTP codec list. Deletion always runs in a set order: remote proxy
 * and registrar servers first, then the security client, then the CCT station with its user and
 * properties, and the SIP stack user row last. Ports come from createOrGetPort and createPort,
 * which pair a PsVirtAddr row with a CctPorts row keyed by the same virtaddr. Codec reads and
 * writes share CODECS_TO_DEFAULT_PT, both for default payload types and for validation.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpProfileCodecJson;
import com.dortedex.aam.admin.db.model.sub.CctPortTypes;
import com.dortedex.aam.admin.db.model.sub.CctPorts;
import com.dortedex.aam.admin.db.model.sub.CctProperties;
import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodec;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodecOpus;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPortTypeDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPropertiesDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctStationDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpProfileCodecDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpProfileCodecOpusDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao;
import com.dortedex.aam.admin.orm.dao.telephony.SecDigestRealmDao;
import com.dortedex.aam.admin.orm.dao.telephony.SecUserClientsDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackRemoteServersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.admin.model.sub.PsVirtAddr;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.basic.enums.EnumAdapter;
import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.security.dao.SecDigestRealmsDao;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.common.spring.web.validation.Verify;
import cz.nn.netspeaker.common.gen.enums.CcESc;
import cz.nn.netspeaker.common.gen.enums.PsPortProtocolStackId;
import cz.nn.netspeaker.common.gen.enums.SdpERtpCodec;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.netspeaker.common.gen.enums.converter.SdpERtpCodecConverter;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional(readOnly = true)
public class SipIntermediateServiceImpl implements SipIntermediateService {

    /**
     * Name used to look up the paging VoIP port by name and protocol stack, so every paging VoIP
     * call reuses the same port once it exists.
     */
    private static final String VOIP_VP_NAME = "pagingVoipPort";
    /**
     * Group that createCctUserInGroup places each paging VoIP user in.
     */
    private static final String VOIP_GROUP_NAME = "pagingVoipPort";
    /**
     * Name of the CCT port type that createPort attaches to every port it creates; the type is
     * made on first use.
     */
    private static final String SIP_GROUP_NAME = "sipPort";
    /**
     * Router looked up or created by name, so all paging numbers land in one router.
     */
    private static final String VOIP_ROUTER_NAME = "pagingRouter";

    /**
     * Default RTP payload type per codec, keyed by the SdpERtpCodec constant name, because lookups
     * use name() strings. A name missing from the map yields null. For example, "PCMA" gives 8.
     * getCodecs uses it to fill in codecs that are not configured yet, and setCodecs uses it to
     * fill in or check payload types.
     */
    protected static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();

    static {
        CODECS_TO_DEFAULT_PT.put("PCMU", 0);
        CODECS_TO_DEFAULT_PT.put("PCMA", 8);
        CODECS_TO_DEFAULT_PT.put("G722", 9);
        CODECS_TO_DEFAULT_PT.put("L16", 11);
        CODECS_TO_DEFAULT_PT.put("OPUS", 96);
    }

    private final SecUsersDao secUsersDao;
    private final UserManageDao userManageDao;
    private final SecDigestRealmsDao secDigestRealmsDao;
    private final SecDigestRealmDao secDigestRealmDao;
    private final SipStackCfgDao sipStackCfgDao;
    private final SipStackRemoteServersDao sipStackRemoteServersDao;
    private final SecUserClientsDao secUserClientsDao;
    private final CctUserDao cctUserDao;
    private final CctPropertiesDao cctPropertiesDao;
    private final CctStationDao cctStationDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final PsVirtAddrDao psVirtAddrDao;
    private final CctRouterService cctRouterService;
    private final CctUserService cctUserService;
    private final CctPortTypeDao cctPortTypeDao;
    private final CctPortDao cctPortDao;
    private final MediaRtpPortDao mediaRtpPortDao;
    private final MediaRtpProfileCodecDao mediaRtpProfileCodecDao;
    private final MediaRtpProfileCodecOpusDao mediaRtpProfileCodecOpusDao;

    /**
     * Constructor injection only; each argument is stored in the matching final field.
     */
    public SipIntermediateServiceImpl(SecUsersDao secUsersDao, UserManageDao userManageDao,
                                      SecDigestRealmsDao secDigestRealmsDao, SecDigestRealmDao secDigestRealmDao,
                                      SipStackCfgDao sipStackCfgDao, SipStackRemoteServersDao sipStackRemoteServersDao,
                                      SecUserClientsDao secUserClientsDao,
                                      CctUserDao cctUserDao, CctPropertiesDao cctPropertiesDao,
                                      CctStationDao cctStationDao,
                                      SipStackUsersDao sipStackUsersDao, PsVirtAddrDao psVirtAddrDao,
                                      CctRouterService cctRouterService, CctUserService cctUserService,
                                      CctPortTypeDao cctPortTypeDao, CctPortDao cctPortDao,
                                      MediaRtpPortDao mediaRtpPortDao, MediaRtpProfileCodecDao mediaRtpProfileCodecDao,
                                      MediaRtpProfileCodecOpusDao mediaRtpProfileCodecOpusDao) {
        this.secUsersDao = secUsersDao;
        this.userManageDao = userManageDao;
        this.secDigestRealmsDao = secDigestRealmsDao;
        this.secDigestRealmDao = secDigestRealmDao;
        this.sipStackCfgDao = sipStackCfgDao;
        this.sipStackRemoteServersDao = sipStackRemoteServersDao;
        this.secUserClientsDao = secUserClientsDao;
        this.cctUserDao = cctUserDao;
        this.cctPropertiesDao = cctPropertiesDao;
        this.cctStationDao = cctStationDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.psVirtAddrDao = psVirtAddrDao;
        this.cctRouterService = cctRouterService;
        this.cctUserService = cctUserService;
        this.cctPortTypeDao = cctPortTypeDao;
        this.cctPortDao = cctPortDao;
        this.mediaRtpPortDao = mediaRtpPortDao;
        this.mediaRtpProfileCodecDao = mediaRtpProfileCodecDao;
        this.mediaRtpProfileCodecOpusDao = mediaRtpProfileCodecOpusDao;
    }

    @Override
    public Integer createSecUser(int virtaddr, Integer terminalId, String login, String password) {
        SecUsers secUser = new SecUsers();
        secUser.setOwnerId(terminalId);
        secUser.setOwnerTypeEnum(SecEUserOwnerType.SIP_STACK_USER);
        secUser.setLogin(login);
        secUsersDao.saveSecUser(secUser);
        List<SecUsersDigestHash> userHashes = prepareHashes(password, secUser);
        if (userHashes != null && !userHashes.isEmpty()) {
            userHashes.forEach(userManageDao::saveDigestHash);
        }
        return secUser.getId();
    }

    @Override
    public List<SecUsersDigestHash> prepareHashes(String password, SecUsers secUser) {
        List<SecUsersDigestHash> hashes = new ArrayList<>();
        List<SecDigestRealms> realms = new ArrayList<>();
        // A user without a port gets no port realms and relies on the old hashes or on the
        // fallback realm.
        Integer portId = userManageDao.getPortForUser(secUser.getId());
        if (portId != null) {
            realms = userManageDao.getDigestRealmsForPort(portId);
        }
        // Realms of the hashes already stored are added, so a new password replaces the digest in
        // every realm the user already had.
        List<SecUsersDigestHash> oldDigests = userManageDao.getDigestHashForUser(secUser.getId());
        if (oldDigests != null) {
            for (SecUsersDigestHash oldHash : oldDigests) {
                SecDigestRealms oldRealm = userManageDao.getRealm(oldHash.getRealmid());
                realms.add(oldRealm);
            }
        }
        // When neither the port nor the old hashes give a realm, the single realm named
        // "NnLibRealm" is used.
        if (realms == null || realms.isEmpty()) {
            realms = List.of(secDigestRealmsDao.getByName("NnLibRealm"));
        }
        for (SecDigestRealms realm : realms) {
            // Gets the record for this user and realm pair, and the fresh hash is written into it.
            SecUsersDigestHash hash = userManageDao.getDigestHashRecord(secUser.getId(), realm.getId());
            hash.setHash(EncryptUtils.getDigestHash(secUser.getLogin(), realm.getRealm(), password));
            hashes.add(hash);
        }
        return hashes;
    }

    @Override
    public String findRealm(int virtaddr) {
        SipStackCfg sipStackCfg = sipStackCfgDao.load(virtaddr);
        Integer realmid = sipStackCfg.getRealmid();
        if (realmid != null) {
            cz.nn.admin.model.sub.SecDigestRealms secDigestRealms = secDigestRealmDao.load(realmid);
            return secDigestRealms.getRealm();
        } else {
            return null;
        }
    }

    @Override
    public void deleteSipStackRemoteServers(SipStackUsers account, Integer trunkId, Integer clientId) {
        if (account == null) {
            return;
        }
        if (account.getProxysrvId() != null) {
            sipStackRemoteServersDao.delete(account.getProxysrvId());
            if (trunkId != null) {
                log.info("Proxy server with ID = {} of SIP server trunk ID = {} was deleted.",
                        account.getProxysrvId(), trunkId);
            }
            if (clientId != null) {
                log.info("Proxy server with ID = {} of SIP server client ID = {} was deleted.",
                        account.getProxysrvId(), clientId);
            }
        }
        if (account.getRegistrarsrvId() != null) {
            sipStackRemoteServersDao.delete(account.getRegistrarsrvId());
            if (trunkId != null) {
                log.info("Registrar server with ID = {} of SIP server trunk ID = {} was deleted.",
                        account.getRegistrarsrvId(), trunkId);
            }
            if (clientId != null) {
                log.info("Registrar server with ID = {} of SIP server client ID = {} was deleted.",
                        account.getRegistrarsrvId(), clientId);
            }
        }
    }

    @Override
    public void deleteSecUserClient(SipStackUsers account, Integer trunkId, Integer clientId) {
        if (account.getSecclientid() != null) {
            secUserClientsDao.delete(account.getSecclientid());
            if (trunkId != null) {
                log.info("Sec user client ID = {} of SIP server trunk ID = {} was deleted.",
                        account.getSecclientid(), trunkId);
            }
            if (clientId != null) {
                log.info("Sec user client ID = {} of SIP server client ID = {} was deleted.",
                        account.getSecclientid(), clientId);
            }
        }
    }

    @Override
    public void deleteCctStations(SipStackUsers sipStackUsers, Integer clientId) {
        CctStations cctStation = sipStackUsers.getCctStation();
        if (cctStation != null) {
            // The user id is unboxed to int, so the station's user id must be set.
            int cctUserId = cctStation.getUserid();
            CctUsers cctUser = cctUserDao.loadById(cctUserId);
            if (cctUser != null && cctUser.getPropertiesid() != null) {
                cctPropertiesDao.delete(cctUser.getPropertiesid());
            }
            cctUserDao.delete(cctUserId);
            if (cctStation.getPropertiesid() != null) {
                cctPropertiesDao.delete(cctStation.getPropertiesid());
            }
            cctStationDao.delete(cctStation.getId());
        }
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void deleteClient(int serverId, int clientId) {
        // Loads the client together with its station, so that deleteCctStations and the log line
        // below can reach the station.
        SipStackUsers sipStackUsers = sipStackUsersDao.loadWithStationsById(clientId);

        Verify.noConflict(sipStackUsers.getPort().equals(serverId), "Client {} does not belong to SIP server {}",
                clientId, serverId);
        Verify.noConflict(sipStackUsers.getTypeEnum() == SipStackEUserType.AOR, "Object {} is not a SIP server client", clientId);
        deleteSipStackRemoteServers(sipStackUsers, null, clientId);
        deleteSecUserClient(sipStackUsers, null, clientId);
        deleteCctStations(sipStackUsers, clientId);

        // The station object is still held in memory after its row is deleted, so its id can be
        // logged here.
        if (sipStackUsers.getCctStation() != null) {
            log.info("SIP station with ID={} deleted.", sipStackUsers.getCctStation().getId());
        }

        sipStackUsersDao.delete(clientId);

        log.info("SIP client with ID={} deleted.", clientId);
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public PortRouterUserNumber createPagingVoipPort(String name, String phoneNumber) {
        log.info("Creating paging VoIP with name={}, phoneNumber={}.", name, phoneNumber);

        // The router number is passed as null, so when a port has to be created its properties get
        // no out-destination.
        Integer vpId = createOrGetPort(VOIP_VP_NAME, PsPortProtocolStackId.AAM_VOIP.getCode(), null);

        Integer routerId = cctRouterService.createOrGetRouterByName(VOIP_ROUTER_NAME, false);

        Integer userId = cctUserService.createCctUserInGroup(vpId, name, phoneNumber, VOIP_GROUP_NAME);

        CctStations cctStation = new CctStations();
        cctStation.setName(name);
        cctStation.setStationclass(CcESc.NORMAL.getCode());
        cctStation.setUserid(userId);
        cctStation.setOwnerPortid(vpId);
        cctStationDao.saveCctStation(cctStation);

        Integer routerNumberId = cctRouterService.createCctRoutersNumber(userId, routerId, phoneNumber);

        PortRouterUserNumber portRouterUserNumber = new PortRouterUserNumber();
        portRouterUserNumber.setVirtaddr(vpId);
        portRouterUserNumber.setRouterId(routerId);
        portRouterUserNumber.setUserId(userId);
        portRouterUserNumber.setRouterNumberId(routerNumberId);

        log.info("Paging VoIP created: {}", portRouterUserNumber);

        return portRouterUserNumber;
    }

    @Override
    public MediaRtpCodecsJson getCodecs(int serverId, List<String> supportedCodecs) {
        MediaRtpPort mediaRtpPort = mediaRtpPortDao.getMediaRtpPort(serverId);
        List<MediaRtpProfileCodec> codecs
                = Optional.ofNullable(mediaRtpPort.getMediaRtpProfile().getMediaRtpProfileCodecs())
                .orElseGet(ArrayList::new);
        MediaRtpCodecsJson mediaRtpCodecsJson = new MediaRtpCodecsJson();
        List<MediaRtpProfileCodecJson> codecsJson = new ArrayList<>();
        for (MediaRtpProfileCodec mediaRtpCodec : codecs) {
            MediaRtpProfileCodecJson mediaRtpProfileCodecJson = new MediaRtpProfileCodecJson();
            // A stored codec code that no enum constant has raises the CODEC_DOES_NOT_EXIST error.
            SdpERtpCodec findCodecByCodeInEnum = findCodecByCodeInEnum(mediaRtpCodec.getCodec());
            mediaRtpProfileCodecJson.setCodec(findCodecByCodeInEnum.name());
            mediaRtpProfileCodecJson.setEnabled(true);
            mediaRtpProfileCodecJson.setPayloadType(mediaRtpCodec.getPayloadtype());
            mediaRtpProfileCodecJson.setId(mediaRtpCodec.getId());
            codecsJson.add(mediaRtpProfileCodecJson);
        }
        for (String supportedCodec : supportedCodecs) {
            // valueOf throws IllegalArgumentException for a supported name that is not an
            // SdpERtpCodec constant.
            SdpERtpCodec codecEnum = SdpERtpCodec.valueOf(supportedCodec);
            Optional<MediaRtpProfileCodec> existsOpt = codecs.stream()
                    .filter(c -> c.getCodec().equals(codecEnum.getCode())).findAny();
            if (existsOpt.isPresent()) {
                continue;
            }
            MediaRtpProfileCodecJson mediaRtpProfileCodecJson = new MediaRtpProfileCodecJson();
            mediaRtpProfileCodecJson.setCodec(supportedCodec);
            mediaRtpProfileCodecJson.setEnabled(false);
            mediaRtpProfileCodecJson.setPayloadType(CODECS_TO_DEFAULT_PT.get(supportedCodec));
            codecsJson.add(mediaRtpProfileCodecJson);
        }
        mediaRtpCodecsJson.setCodecs(codecsJson);
        return mediaRtpCodecsJson;
    }

    @Override
    public void setCodecs(int serverId, MediaRtpCodecsJson audioCodecs, List<String> supportedCodecs) {
        MediaRtpPort mediaRtpPort = mediaRtpPortDao.getMediaRtpPort(serverId);
        List<SdpERtpCodec> codecs = Arrays.asList(SdpERtpCodec.values());
        List<SdpERtpCodec> relevantCodecs = codecs.stream()
                .filter(c -> supportedCodecs.contains(c.name()))
                .toList();
        // Codes of the codecs whose enum names appear in supportedCodecs; passed entries with
        // other codes are dropped.
        List<Integer> codes = relevantCodecs.stream().map(SdpERtpCodec::getCode).toList();
        List<MediaRtpProfileCodecJson> passedCodecs = audioCodecs.getCodecs();
        // The current codecs are captured before deleteByProfile so that entries with an id can be
        // reattached from this list.
        List<MediaRtpProfileCodec> loadCodecs = mediaRtpPort.getMediaRtpProfile().getMediaRtpProfileCodecs();
        mediaRtpProfileCodecDao.deleteByProfile(mediaRtpPort.getProfileid());
        // Starting priority; it is decremented for each accepted entry before that entry is
        // stored.
        int priority = 100;
        List<MediaRtpProfileCodec> codecsToSave = new ArrayList<>();
        for (MediaRtpProfileCodecJson mediaRtpProfileCodecJson : passedCodecs) {
            // Converts the codec name from the JSON into its numeric SdpERtpCodec code.
            int code = EnumAdapter.code("SdpERtpCodec", mediaRtpProfileCodecJson.getCodec());
            if (!codes.contains(code)) {
                continue;
            }
            // Only an explicit false skips the entry; a null enabled flag counts as enabled.
            if (Boolean.FALSE.equals(mediaRtpProfileCodecJson.getEnabled())) {
                continue;
            }
            priority--;
            if (mediaRtpProfileCodecJson.getId() == null) {
                SdpERtpCodec codec = new SdpERtpCodecConverter().convertToEntityAttribute(code);
                priority--;
                MediaRtpProfileCodec mediaRtpCodec = SipServerServiceImpl.prepareCodec(codec, priority, mediaRtpProfileCodecJson.getPayloadType());
                // The default payload type is looked up by the JSON codec name, so a name missing
                // from CODECS_TO_DEFAULT_PT gives null.
                Integer appropriatePayloadType = CODECS_TO_DEFAULT_PT.get(mediaRtpProfileCodecJson.getCodec());
                //check only if the user has changed the payload type
                if (mediaRtpCodec.getPayloadtype() == null) {
                    // No payload type was supplied, so the codec's default is used.
                    mediaRtpCodec.setPayloadtype(appropriatePayloadType);
                } else if (!mediaRtpCodec.getPayloadtype().equals(appropriatePayloadType)
                        && !SdpERtpCodec.OPUS.toString().equals(mediaRtpProfileCodecJson.getCodec()) ||
                        (mediaRtpProfileCodecJson.getPayloadType() < 96 || mediaRtpProfileCodecJson.getPayloadType() > 127)
                                && SdpERtpCodec.OPUS.toString().equals(mediaRtpProfileCodecJson.getCodec())) {
                    throw AxisErrorException.reportInvalidValue("codecs.payloadType",
                            "Default payload type for " + mediaRtpProfileCodecJson.getCodec() + " must be " + appropriatePayloadType);
                }
                codecsToSave.add(mediaRtpCodec);
                continue;
            }

            // An entry is matched to a stored codec by id; an id not found in the profile is
            // silently dropped.
            Optional<MediaRtpProfileCodec> mediaRtpCodecOpt = loadCodecs.stream()
                    .filter(c -> c.getId().equals(mediaRtpProfileCodecJson.getId()))
                    .findAny();
            if (mediaRtpCodecOpt.isEmpty()) {
                continue;
            }
            MediaRtpProfileCodec mediaRtpCodec = mediaRtpCodecOpt.get();
            mediaRtpCodec.setPriority(priority);
            codecsToSave.add(mediaRtpCodec);
        }
        // Replacing the list on the profile and saving the port is what persists the new codec
        // set.
        mediaRtpPort.getMediaRtpProfile().setMediaRtpProfileCodecs(codecsToSave);
        mediaRtpPortDao.saveRtpPort(mediaRtpPort);

        // Runs after the save, so the OPUS codec has its id, which the OPUS settings row reuses as
        // its own id.
        codecsToSave.stream()
                .filter(codec -> SdpERtpCodec.OPUS.getCode() == codec.getCodec())
                .findFirst()
                .ifPresent(codec -> {
                    MediaRtpProfileCodecOpus mediaRtpProfileCodecOpus = new MediaRtpProfileCodecOpus();
                    mediaRtpProfileCodecOpus.setId(codec.getId());
                    mediaRtpProfileCodecOpusDao.save(mediaRtpProfileCodecOpus);
                });

    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void deleteTrunk(int serverId, int trunkId) {
        sipStackCfgDao.load(serverId);
        SipStackUsers account = sipStackUsersDao.loadWithSecUser(trunkId);
        Verify.noConflict(account.getPort() == serverId, "Trunk {} does not belong to SIP server {}", trunkId, serverId);
        Verify.noConflict(account.getTypeEnum() == SipStackEUserType.ACCOUNT, "Object {} is not a SIP server trunk", trunkId);
        deleteSipStackRemoteServers(account, trunkId, null);
        deleteSecUserClient(account, trunkId, null);
        // trunkId goes into the clientId parameter, which deleteCctStations does not read.
        deleteCctStations(account, trunkId);
        // The sipStackUsers row is deleted before the security user it refers to; that user's id
        // is then logged.
        if (account.getSecUser() != null) {
            sipStackUsersDao.delete(trunkId);
            secUsersDao.deleteSecUser(account.getSecUser().getId());
            log.info("Sec user ID = {} of SIP server trunk ID = {} was deleted.", account.getSecUser().getId(), trunkId);
        } else {
            sipStackUsersDao.delete(trunkId);
        }
        log.info("Trunk ID = {} of SIP server ID = {} was deleted.", trunkId, serverId);
    }

    /**
     * Returns the virtaddr of an existing port with this name and stack, and creates a port only
     * when none exists. This keeps the paging port unique.
     */
    private Integer createOrGetPort(String portName, int psPortProtocolStackId, Integer routerNumber) {
        Optional<PsVirtAddr> psVirtAddrOpt = psVirtAddrDao.findByNameAndStack(portName, psPortProtocolStackId);
        if (psVirtAddrOpt.isPresent()) {
            return psVirtAddrOpt.get().getVirtaddr();
        }
        return createPort(portName, psPortProtocolStackId, routerNumber);
    }

    @Override
    public Integer createPort(String portName, int psPortProtocolStackId, Integer routerNumber) {
        PsVirtAddr psVirtAddr = new PsVirtAddr();
        psVirtAddr.setName(portName);
        psVirtAddr.setStackid(psPortProtocolStackId);
        psVirtAddrDao.save(psVirtAddr);

        // Port type shared by all SIP ports; created on first use
        CctPortTypes cctPortType = cctPortTypeDao.findByName(SIP_GROUP_NAME)
                .orElseGet(() -> {
                    // A newly created port type gets its own empty properties row, saved first so
                    // its id can be linked.
                    CctProperties cctProperties = new CctProperties();
                    cctPropertiesDao.saveCctProperties(cctProperties);
                    CctPortTypes cctPortTypeX = new CctPortTypes();
                    cctPortTypeX.setName(SIP_GROUP_NAME);
                    cctPortTypeX.setPropertiesid(cctProperties.getId());
                    cctPortTypeDao.save(cctPortTypeX);
                    return cctPortTypeX;
                });

        CctProperties cctProperties = new CctProperties();
        if (routerNumber != null) {
            cctProperties.setOutdestId(routerNumber);
            cctProperties.setOutdestType(8);
        }
        cctPropertiesDao.saveCctProperties(cctProperties);

        CctPorts cctPort = new CctPorts();
        cctPort.setId(psVirtAddr.getVirtaddr());
        cctPort.setPorttypeid(cctPortType.getId());
        cctPort.setPropertiesid(cctProperties.getId());
        cctPortDao.saveCctPort(cctPort);

        return psVirtAddr.getVirtaddr();
    }

    /**
     * Linear search over the enum constants for the one with the given code. No match raises an
     * AxisErrorException with CODEC_DOES_NOT_EXIST, HTTP status 500 and the code as argument.
     */
    private SdpERtpCodec findCodecByCodeInEnum(int code) {
        for (SdpERtpCodec sdpERtpCodec : SdpERtpCodec.values()) {
            if (sdpERtpCodec.getCode() == code) {
                return sdpERtpCodec;
            }
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.CODEC_DOES_NOT_EXIST,
                HttpStatus.INTERNAL_SERVER_ERROR.value(), new Object[]{code}));
    }

}
