/*
 * Manages SIP proxy servers, each keyed by the id of a newly created port, by mapping stored stack
 * configuration, the virtual address record and live port state to and from SipServerJson.
 * Creation builds the port under the paging router, then the interface binding, the SIP router,
 * the stack configuration with its digest realm, an RTP port with a default codec profile, the
 * Opus codec row and two SRTP crypto suites. Updates apply only the fields a request marks as
 * dirty or sends as non-null, and check each changed port against the ports already in use.
 * Deletion first removes clients and trunks, then the configuration rows and the IP filter rules
 * for the server's ports. Every write ends by refreshing the used-port statistics, so that later
 * port checks see the change.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;
import com.dortedex.aam.admin.db.model.sub.CctPorts;
import com.dortedex.aam.admin.db.model.sub.MediaRtpCrypto;
import com.dortedex.aam.admin.db.model.sub.MediaRtpPort;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfile;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodec;
import com.dortedex.aam.admin.db.model.sub.MediaRtpProfileCodecOpus;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.MediaRtpCryptoDAO;
import com.dortedex.aam.admin.orm.dao.NetIfaceBindDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctPropertiesDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpProfileCodecOpusDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpProfileDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsPortInfoDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao;
import com.dortedex.aam.admin.orm.dao.telephony.SecDigestRealmDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.NetIpPortStatService;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.admin.dao.net.NetIpFilterRuleDao;
import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.admin.model.sub.NetInterfaceBind;
import cz.nn.admin.model.sub.PsPortInfo;
import cz.nn.admin.model.sub.PsVirtAddr;
import cz.nn.admin.model.sub.SecDigestRealms;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.admin.service.ipfilters.NetIpFilterService;
import cz.nn.common.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.PsPortStateAttr;
import cz.nn.common.enums.SipStackECfgType;
import cz.nn.common.enums.converter.Cdri3ENetTlsFltProtocolConverter;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.MediaBRtpPortFlags;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceBindType;
import cz.nn.netspeaker.common.gen.enums.PsPortProtocolStackId;
import cz.nn.netspeaker.common.gen.enums.SdpECryptoSuite;
import cz.nn.netspeaker.common.gen.enums.SdpERtpCodec;
import cz.nn.netspeaker.common.gen.enums.SecERealmOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.netspeaker.common.gen.enums.SwESdpSecurityMode;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
@Slf4j
public class SipServerServiceImpl implements SipServerService {

    /**
     * Written as the long-term glitch setting of every RTP port created by createMediaRtpPort.
     */
    private static final int DEFAULT_LONG_TERM_GLITCH = 30000;
    /**
     * Created or fetched with second argument true during creation; its id is not kept.
     */
    private static final String SIP_ROUTER_NAME = "sipRouter";
    /**
     * Its id becomes the parent router of each new SIP port in createSipServer.
     */
    private static final String VOIP_ROUTER_NAME = "pagingRouter";
    public static final List<String> SUPPORTED_AAM_AUDIO_CODECS = List.of("PCMU", "PCMA", "G722", "L16");
    /**
     * Filled once by the static block below with the static RTP payload types, the same numbers
     * createSipServer assigns to these codecs.
     */
    public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();
    /**
     * Bounds in seconds for callDuration, checked inclusively in updateSipServer and stored
     * multiplied by 1000 in activeTout, so 3600 becomes 3600000.
     */
    public static final int CALL_DURATION_MIN = 0;
    public static final int CALL_DURATION_MAX = 3600;

    private final CctPortDao cctPortDao;
    private final PsVirtAddrDao psVirtAddrDao;
    private final CctPropertiesDao cctPropertiesDao;
    private final CctRouterService cctRouterService;
    private final SecDigestRealmDao secDigestRealmDao;
    private final MediaRtpPortDao mediaRtpPortDao;
    /**
     * Used to refresh the used-port statistics after each write.
     */
    private final NetIpPortStatService ipPortStatService;
    private final SipStackCfgDao sipStackCfgDao;
    private final PsPortInfoDao psPortInfoDao;
    private final VirtualPortInterfaceService virtualPortInterfaceService;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final NetIfaceBindDao netInterfaceBindDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final MediaRtpCryptoDAO mediaRtpCryptoDAO;
    private final SipIntermediateService sipIntermediateService;
    /**
     * Used by validatePort to read the ports already in use.
     */
    private final NetIpPortStatService netIpPortStatService;
    private final MediaRtpProfileDao mediaRtpProfileDao;
    private final MediaRtpProfileCodecOpusDao mediaRtpProfileCodecOpusDao;
    private final NetIpFilterService netIpFilterService;
    private final NetIpFilterRuleDao netIpFilterRuleDao;

    static {
        CODECS_TO_DEFAULT_PT.put("PCMU", 0);
        CODECS_TO_DEFAULT_PT.put("PCMA", 8);
        CODECS_TO_DEFAULT_PT.put("G722", 9);
        CODECS_TO_DEFAULT_PT.put("L16", 11);
    }

    public SipServerServiceImpl(PsVirtAddrDao psVirtAddrDao, CctPortDao cctPortDao, NetIfaceBindDao netInterfaceBindDao,
                                CctPropertiesDao cctPropertiesDao, CctRouterService cctRouterService, SecDigestRealmDao secDigestRealmDao,
                                MediaRtpPortDao mediaRtpPortDao, VirtualPortInterfaceService virtualPortInterfaceService,
                                NetInterfaceAddrTypeDao netInterfaceAddrTypeDao, SipStackCfgDao sipStackCfgDao,
                                SipStackUsersDao sipStackUsersDao, PsPortInfoDao psPortInfoDao, MediaRtpCryptoDAO mediaRtpCryptoDAO,
                                NetIpPortStatService ipPortStatService, SipIntermediateService sipIntermediateService, NetIpPortStatService netIpPortStatService, MediaRtpProfileDao mediaRtpProfileDao, MediaRtpProfileCodecOpusDao mediaRtpProfileCodecOpusDao, NetIpFilterService netIpFilterService, NetIpFilterRuleDao netIpFilterRuleDao) {
        this.psVirtAddrDao = psVirtAddrDao;
        this.cctPortDao = cctPortDao;
        this.netInterfaceBindDao = netInterfaceBindDao;
        this.cctPropertiesDao = cctPropertiesDao;
        this.cctRouterService = cctRouterService;
        this.secDigestRealmDao = secDigestRealmDao;
        this.mediaRtpPortDao = mediaRtpPortDao;
        this.virtualPortInterfaceService = virtualPortInterfaceService;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.sipStackCfgDao = sipStackCfgDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.psPortInfoDao = psPortInfoDao;
        this.mediaRtpCryptoDAO = mediaRtpCryptoDAO;
        this.ipPortStatService = ipPortStatService;
        this.sipIntermediateService = sipIntermediateService;
        this.netIpPortStatService = netIpPortStatService;
        this.mediaRtpProfileDao = mediaRtpProfileDao;
        this.mediaRtpProfileCodecOpusDao = mediaRtpProfileCodecOpusDao;
        this.netIpFilterService = netIpFilterService;
        this.netIpFilterRuleDao = netIpFilterRuleDao;
    }

    /**
     * List all Sip Servers
     *
     * @return all Sip Servers
     */
    @Override
    public List<SipServerJson> listSipServers() {

        // Only PROXY-type stack configurations are listed; each one carries its virtual address,
        // whose id becomes the server id.
        List<SipStackCfg> sipStackCfgs = this.sipStackCfgDao.loadMany(SipStackECfgType.PROXY);
        List<SipServerJson> sipServers = new ArrayList<>();

        sipStackCfgs.forEach(sipStackCfg -> {
            PsVirtAddr psVirtAddr = sipStackCfg.getPsVirtAddr();
            Optional<PsPortInfo> psPortInfoOpt = this.psPortInfoDao.loadByVirtaddr(psVirtAddr.getVirtaddr());
            // A server with no port info row is listed with a null status rather than being
            // skipped.
            PsPortStateAttr status = psPortInfoOpt.map(PsPortInfo::getStateattrEnum).orElse(null);

            SipServerJson sipServer = new SipServerJson();
            sipServer.setId(psVirtAddr.getVirtaddr());
            sipServer.setName(psVirtAddr.getName());
            sipServer.setDomain(sipStackCfg.getLocaldomainname());
            sipServer.setAuthRequired(sipStackCfg.getAuthrequired());
            sipServer.setTcpEnabled(sipStackCfg.getTcpEnable());
            sipServer.setTcpPort(sipStackCfg.getTcpPort());
            sipServer.setUdpEnabled(sipStackCfg.getUdpEnable());
            sipServer.setUdpPort(sipStackCfg.getUdpPort());
            sipServer.setTlsEnabled(sipStackCfg.getTlsEnable());
            // Turns the stored TLS protocol code back into its enum for the response.
            sipServer.setTlsMinProtocol(new Cdri3ENetTlsFltProtocolConverter().convertToEntityAttribute(sipStackCfg.getTlsMinprotocol()));
            sipServer.setTlsPort(sipStackCfg.getTlsPort());
            sipServer.setSrtpMode(EnumAUtil.getEnum(SwESdpSecurityMode.class, sipStackCfg.getSdpSrtpmode()));
            sipServer.setTlsCertid(sipStackCfg.getTlsCertid());
            sipServer.setRegistrarMinExpiry(sipStackCfg.getRegistrarMinexpiry());
            sipServer.setRegistrarMaxExpiry(sipStackCfg.getRegistrarMaxexpiry());
            sipServer.setStatus(status);
            // activeTout is stored in milliseconds; integer division truncates, so 1500 ms is
            // reported as 1 second.
            sipServer.setCallDuration(sipStackCfg.getActiveTout()/1000);
            sipServer.setIpFilterEnabled(sipStackCfg.isIpfilterenable());
            sipServers.add(sipServer);
        });

        log.info("All SIP servers: {}", sipServers);
        return sipServers;
    }

    /**
     * Get settings for Sip Server.
     *
     * @param id - Sip Server id
     * @return settings for Sip Server
     */
    @Override
    public SipServerJson getSipServer(int id) {

        log.info("SIP server ID: {}", id);
        // The same id keys the virtual address, the stack configuration (its port column) and the
        // port info, because creation uses the new port id for all three.
        PsVirtAddr psVirtAddr = this.psVirtAddrDao.loadPsVirt(id);
        SipStackCfg sipStackCfg = this.sipStackCfgDao.load(id);
        Optional<PsPortInfo> psPortInfoOpt = this.psPortInfoDao.loadByVirtaddr(id);
        PsPortStateAttr status = psPortInfoOpt.map(PsPortInfo::getStateattrEnum).orElse(null);

        SipServerJson sipServerJson = new SipServerJson();
        sipServerJson.setId(psVirtAddr.getVirtaddr());
        sipServerJson.setName(psVirtAddr.getName());
        sipServerJson.setDomain(sipStackCfg.getLocaldomainname());
        sipServerJson.setAuthRequired(sipStackCfg.getAuthrequired());
        sipServerJson.setTcpEnabled(sipStackCfg.getTcpEnable());
        sipServerJson.setTcpPort(sipStackCfg.getTcpPort());
        sipServerJson.setUdpEnabled(sipStackCfg.getUdpEnable());
        sipServerJson.setUdpPort(sipStackCfg.getUdpPort());
        sipServerJson.setTlsEnabled(sipStackCfg.getTlsEnable());
        sipServerJson.setTlsMinProtocol(new Cdri3ENetTlsFltProtocolConverter().convertToEntityAttribute(sipStackCfg.getTlsMinprotocol()));
        sipServerJson.setTlsPort(sipStackCfg.getTlsPort());
        sipServerJson.setSrtpMode(EnumAUtil.getEnum(SwESdpSecurityMode.class, sipStackCfg.getSdpSrtpmode()));
        sipServerJson.setTlsCertid(sipStackCfg.getTlsCertid());
        sipServerJson.setRegistrarMinExpiry(sipStackCfg.getRegistrarMinexpiry());
        sipServerJson.setRegistrarMaxExpiry(sipStackCfg.getRegistrarMaxexpiry());
        sipServerJson.setStatus(status);
        sipServerJson.setCallDuration(sipStackCfg.getActiveTout()/1000);
        sipServerJson.setIpFilterEnabled(sipStackCfg.isIpfilterenable());
        log.info("SIP server: {}", sipServerJson);
        return sipServerJson;
    }

    /**
     * Create Sip Server (does not have any products and clients).
     * <p>
     * Create records in following tables:
     * NetInterfaceBind
     * CctRouter
     * MediaRtpPort
     * SipStackCfg
     * SecDigestRealms
     *
     * @param sipServerJson Parameters to create SIP server.
     * @return ID of created SIP server
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public int createSipServer(SipServerJson sipServerJson) {
        log.info("Parameters to create SIP server: {}", sipServerJson);

        // Trimming first means a name or domain made only of spaces is rejected.
        Validate.notEmpty(sipServerJson.getName().trim(), "name");
        Validate.notEmpty(sipServerJson.getDomain().trim(), "domain");
        // Rejects requests that send the same number for the TCP and TLS ports.
        validateTcpTlsPort(sipServerJson);

        Integer voipRouterId = this.cctRouterService.createOrGetRouterByName(VOIP_ROUTER_NAME, false);
        // The returned port id is the server id from here on: it is the virtaddr of the RTP port,
        // the crypto rows and the stack configuration, and the return value.
        Integer portId = this.sipIntermediateService.createPort(sipServerJson.getName().trim(), PsPortProtocolStackId.SIP_STACK.getCode(), voipRouterId);

        // Binds the new port to the PAGING interface address type.
        this.createNetInterfaceBind(portId);
        this.cctRouterService.createOrGetRouterByName(SIP_ROUTER_NAME, true);

        // Defaults apply where the request leaves a value out: authentication on, SRTP ENABLE,
        // minimum TLS 1.2 and IP filtering on. The dirty-field checks let an explicit false or
        // mode from the client win over the default.
        this.createSipStackCfg(portId, sipServerJson.getDomain().trim(), sipServerJson.isDirtyField("authRequired") ? sipServerJson.isAuthRequired() : true, sipServerJson.isTcpEnabled(), sipServerJson.getTcpPort(), sipServerJson.isUdpEnabled(), sipServerJson.getUdpPort(), sipServerJson.isTlsEnabled(), sipServerJson.getTlsPort(), sipServerJson.isDirtyField("srtpMode") ? sipServerJson.getSrtpMode() : SwESdpSecurityMode.ENABLE, sipServerJson.getTlsCertid(), sipServerJson.getTlsMinProtocol() != null ? sipServerJson.getTlsMinProtocol().getCode() : Cdri3ENetTlsFltProtocol.TLS_V1_2.getCode(), sipServerJson.getIpFilterEnabled() != null ? sipServerJson.getIpFilterEnabled() : true);

        List<MediaRtpProfileCodec> codecs = new ArrayList<>();
        // Priorities fall from 100 to 96, so Opus is preferred and PCMU is last. Opus gets dynamic
        // payload type 96, and the others get their static types 11, 9, 8 and 0.
        codecs.add(prepareCodec(SdpERtpCodec.OPUS, 100, 96)); // default
        codecs.add(prepareCodec(SdpERtpCodec.L16, 99, 11));
        codecs.add(prepareCodec(SdpERtpCodec.G722, 98, 9));
        codecs.add(prepareCodec(SdpERtpCodec.PCMA, 97, 8));
        codecs.add(prepareCodec(SdpERtpCodec.PCMU, 96, 0));

        this.createMediaRtpPort(portId, sipServerJson.getName(), codecs);

        MediaRtpProfileCodecOpus mediaRtpProfileCodecOpus = new MediaRtpProfileCodecOpus();
        // Reads the id of the Opus entry from this same list after the RTP port save, so the Opus
        // settings row shares that codec row's id; get() throws if no OPUS entry is present.
        mediaRtpProfileCodecOpus.setId(codecs.stream().filter(codec -> codec.getCodec().equals(SdpERtpCodec.OPUS.getCode())).findFirst().get().getId());
        this.mediaRtpProfileCodecOpusDao.save(mediaRtpProfileCodecOpus);

        this.virtualPortInterfaceService.getRtpInterface(portId);

        // Stores two SRTP suites for the new port, one row per suite.
        List<MediaRtpCrypto> cryptos = prepareDefaultMediaRtpCryptos(portId);
        cryptos.forEach(mediaRtpCryptoDAO::store);

        // Must run after the new ports are stored, so that later validatePort calls count them as
        // in use.
        this.ipPortStatService.updateUsedPorts();

        log.info("ID of created SIP server: {}", portId);
        return portId;
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteSipServer(int id) {
        log.info("ID of SIP server to delete: {}", id);

        // Clients (AOR users) and trunks (ACCOUNT users) are removed through
        // SipIntermediateService before any configuration row they may depend on.
        deleteSipStackUsers(id);

        // delete record in sip_stack_cfg and realm record
        SipStackCfg sipStackCfg = this.sipStackCfgDao.load(id);
        // The realm id and the three ports are read from this configuration before its row is
        // deleted, because they are needed afterwards.
        this.secDigestRealmDao.delete(sipStackCfg.getRealmid());
        this.sipStackCfgDao.deleteByPort(id);
        deleteCctPort(id);

        // delete record in mediartpport
        MediaRtpPort mediaRtpPort = this.mediaRtpPortDao.getMediaRtpPort(id);
        // Deletes the codec profile that the RTP port points to, found through the port's profile
        // id.
        this.mediaRtpProfileDao.delete(mediaRtpPort.getProfileid());

        // delete record in virtaddr
        this.psVirtAddrDao.deleteByVirtaddr(id);

        // Ports of protocols that were never enabled stay null and are filtered out; for example,
        // a server with only UDP on 5060 removes the filter rules for [5060].
        this.netIpFilterRuleDao.deleteByPorts(Stream.of(sipStackCfg.getUdpPort(), sipStackCfg.getTcpPort(), sipStackCfg.getTlsPort()).filter(Objects::nonNull).toList());

        this.ipPortStatService.updateUsedPorts();
    }

    /**
     * The properties row is deleted only when the port row is found; the port delete is then
     * issued in every case.
     */
    private void deleteCctPort(int id) {
        // delete record in cct_port and properties_space
        Optional<CctPorts> portOpt = this.cctPortDao.loadById(id);
        portOpt.ifPresent(cctPorts -> cctPropertiesDao.delete(cctPorts.getPropertiesid()));
        this.cctPortDao.delete(id);
    }

    /**
     * Two passes over one loaded list; users of other types are left as they are.
     */
    private void deleteSipStackUsers(int id) {
        List<SipStackUsers> users = this.sipStackUsersDao.loadByVirtaddr(id);
        users.stream().filter(u -> u.getTypeEnum() == SipStackEUserType.AOR).forEach(u -> sipIntermediateService.deleteClient(id, u.getId()));//delete client
        users.stream().filter(u -> u.getTypeEnum() == SipStackEUserType.ACCOUNT).forEach(u -> sipIntermediateService.deleteTrunk(id, u.getId()));//delete trunk
    }

    /**
     * Update Sip Server.
     *
     * @param id            Sip Server id to update
     * @param sipServerJson Update parameters for Sip Server
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateSipServer(int id, SipServerJson sipServerJson) {
        log.info("SIP server with ID={} update parameters: {}", id, sipServerJson);

        // Unlike creation, the new name is stored without trimming or an empty check.
        if (sipServerJson.isDirtyField("name")) {
            PsVirtAddr psVirtAddr = this.psVirtAddrDao.loadPsVirt(id);
            psVirtAddr.setName(sipServerJson.getName());
            this.psVirtAddrDao.save(psVirtAddr);
        }

        // This configuration is loaded once, changed by the blocks below and saved once at the
        // end, so a validation error thrown partway leaves it unsaved.
        SipStackCfg sipStackCfg = this.sipStackCfgDao.load(id);

        if (sipServerJson.isDirtyField("domain")) {
            // The trimmed value is validated, but the value is stored as sent.
            Validate.notEmpty(sipServerJson.getDomain().trim(), "domain");
            sipStackCfg.setLocaldomainname(sipServerJson.getDomain());
        }
        if (sipServerJson.isDirtyField("authRequired")) {
            sipStackCfg.setAuthrequired(sipServerJson.isAuthRequired());
        }
        if (sipServerJson.isDirtyField("tcpEnabled")) {
            // Checks the port only when TCP goes from disabled to enabled. It uses the port sent
            // in this request, else the stored one; with neither it is an invalid value.
            if (sipServerJson.isTcpEnabled() && Boolean.FALSE.equals(sipStackCfg.getTcpEnable())) {
                validatePort(sipServerJson.getTcpPort() != null ? sipServerJson.getTcpPort() : sipStackCfg.getTcpPort(), 6, "tcpPort");
            }
            sipStackCfg.setTcpEnable(sipServerJson.isTcpEnabled());
        }
        if (sipServerJson.isDirtyField("tcpPort")) {
            // The current port is read again through getSipServer; when the request repeats the
            // stored port, validation is skipped, because the server's own port is in the used
            // list and would otherwise fail, for example a stored 5060 sent again as 5060.
            if (!Objects.equals(getSipServer(id).getTcpPort(), sipServerJson.getTcpPort()))
                validatePort(sipServerJson.getTcpPort(), 6, "tcpPort");
            sipStackCfg.setTcpPort(sipServerJson.getTcpPort());
        }
        if (sipServerJson.isDirtyField("udpEnabled")) {
            if (sipServerJson.isUdpEnabled() && Boolean.FALSE.equals(sipStackCfg.getUdpEnable())) {
                // Uses IP protocol number 17 (UDP), so a UDP port may share its number with a TCP
                // or TLS port.
                validatePort(sipServerJson.getUdpPort() != null ? sipServerJson.getUdpPort() : sipStackCfg.getUdpPort(), 17, "udpPort");
            }
            sipStackCfg.setUdpEnable(sipServerJson.isUdpEnabled());
        }
        if (sipServerJson.isDirtyField("udpPort")) {
            if (!Objects.equals(getSipServer(id).getUdpPort(), sipServerJson.getUdpPort()))
                validatePort(sipServerJson.getUdpPort(), 17, "udpPort");
            sipStackCfg.setUdpPort(sipServerJson.getUdpPort());
        }
        if (sipServerJson.isDirtyField("tlsEnabled")) {
            // TLS runs over TCP, so its port is checked with protocol number 6 against TCP ports
            // in use.
            if (sipServerJson.isTlsEnabled() && Boolean.FALSE.equals(sipStackCfg.getTlsEnable())) {
                validatePort(sipServerJson.getTlsPort() != null ? sipServerJson.getTlsPort() : sipStackCfg.getTlsPort(), 6, "tlsPort");
            }
            sipStackCfg.setTlsEnable(sipServerJson.isTlsEnabled());
        }
        if (sipServerJson.isDirtyField("tlsMinProtocol")) {
            sipStackCfg.setTlsMinprotocol(sipServerJson.getTlsMinProtocol().getCode());
        }
        if (sipServerJson.isDirtyField("tlsPort")) {
            if (!Objects.equals(getSipServer(id).getTlsPort(), sipServerJson.getTlsPort()))
                validatePort(sipServerJson.getTlsPort(), 6, "tlsPort");
            sipStackCfg.setTlsPort(sipServerJson.getTlsPort());
        }
        // The TCP/TLS clash check runs only when both ports are sent in this request.
        if (sipServerJson.isDirtyField("tcpPort") && sipServerJson.isDirtyField("tlsPort")&& sipServerJson.getTlsPort() != null && sipServerJson.getTcpPort() != null) {
            validateTcpTlsPort(sipServerJson);
        }
        // This field and the following ones are applied when non-null rather than when dirty, so a
        // client cannot clear them to null.
        if (sipServerJson.getSrtpMode() != null) {
            sipStackCfg.setSdpSrtpmode(sipServerJson.getSrtpMode().getCode());
        }
        if (sipServerJson.isDirtyField("tlsCertid")) {
            sipStackCfg.setTlsCertid(sipServerJson.getTlsCertid());
        }
        if (sipServerJson.getRegistrarMinExpiry() != null) {
            sipStackCfg.setRegistrarMinexpiry(sipServerJson.getRegistrarMinExpiry());
        }
        if (sipServerJson.getRegistrarMaxExpiry() != null) {
            sipStackCfg.setRegistrarMaxexpiry(sipServerJson.getRegistrarMaxExpiry());
        }
        // Compares the merged stored and new values after both expiry updates; for example, a
        // stored minimum of 60 with a new maximum of 30 is rejected with 422.
        if (sipStackCfg.getRegistrarMinexpiry() > sipStackCfg.getRegistrarMaxexpiry()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.REGISTRAR_EXPIRE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(), sipStackCfg.getRegistrarMinexpiry(), sipStackCfg.getRegistrarMaxexpiry()));
        }
        if (sipServerJson.getCallDuration() != null) {
            // The range is inclusive: 0 and 3600 are accepted and 3601 is rejected. An accepted
            // 120 is stored as 120000.
            if (sipServerJson.getCallDuration() < CALL_DURATION_MIN || sipServerJson.getCallDuration() > CALL_DURATION_MAX) {
                AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.VALUE_OUT_OF_RANGE, HttpStatus.UNPROCESSABLE_ENTITY.value(), sipServerJson.getCallDuration(), CALL_DURATION_MIN, CALL_DURATION_MAX);
                throw new AxisErrorException(axisErrorResponse);
            } else {
                sipStackCfg.setActiveTout(sipServerJson.getCallDuration() * 1000);
            }
        }
        if (sipServerJson.getIpFilterEnabled() != null) {
            sipStackCfg.setIpfilterenable(sipServerJson.getIpFilterEnabled());
        }
        this.sipStackCfgDao.save(sipStackCfg);
        // Refreshes the used ports, so that port changes made here affect later validations.
        this.ipPortStatService.updateUsedPorts();

        log.info("SIP server updated: {}", sipStackCfg);
    }

    /**
     * Default SRTP offer: the suite with the 80-bit authentication tag at priority 100 is
     * preferred over the 32-bit tag at 99. Both rows belong to the given virtaddr.
     */
    private List<MediaRtpCrypto> prepareDefaultMediaRtpCryptos(Integer virtaddr) {
        MediaRtpCrypto crypto1 = new MediaRtpCrypto();
        crypto1.setVirtaddr(virtaddr);
        crypto1.setPriority(100);
        crypto1.setSuite(SdpECryptoSuite.AES_CM_128_HMAC_SHA1_80.getCode());

        MediaRtpCrypto crypto2 = new MediaRtpCrypto();
        crypto2.setVirtaddr(virtaddr);
        crypto2.setPriority(99);
        crypto2.setSuite(SdpECryptoSuite.AES_CM_128_HMAC_SHA1_32.getCode());

        List<MediaRtpCrypto> result = new ArrayList<>();
        result.add(crypto1);
        result.add(crypto2);
        return result;
    }

    /**
     * Links the port (objectid) to the PAGING address type with a SIP_STACK object type, so the
     * port is bound to the paging interface addresses.
     */
    private void createNetInterfaceBind(int portId) {
        NetInterfaceAddrType netInterfaceAddrType = this.netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.PAGING);
        NetInterfaceBind netInterfaceBind = new NetInterfaceBind();
        netInterfaceBind.setObjecttype(NetEInterfaceBindType.SIP_STACK.getCode());
        Integer addrTypeId = netInterfaceAddrType.getId();
        netInterfaceBind.setAddrtypeid(addrTypeId);
        netInterfaceBind.setObjectid(portId);
        this.netInterfaceBindDao.saveNetInterfaceBind(netInterfaceBind);
    }

    private void createMediaRtpPort(int virtaddr, String name, List<MediaRtpProfileCodec> codecs) {
        MediaRtpPort mediaRtpPort = new MediaRtpPort();

        // flags
        mediaRtpPort.setFlags(MediaBRtpPortFlags.FULL_TRANSCODING.getCode() + MediaBRtpPortFlags.SYMM_SEND.getCode());
        mediaRtpPort.setVirtaddr(virtaddr);
        mediaRtpPort.setLongtermglitch(DEFAULT_LONG_TERM_GLITCH);

        // MediaRtpProfile

        MediaRtpProfile mediaRtpProfile = new MediaRtpProfile();
        mediaRtpProfile.setName(name);
        mediaRtpProfile.setQuality(0);
        // The codec list passed in is attached to the new profile and saved with the port;
        // createSipServer later reads the Opus codec id from this same list.
        mediaRtpProfile.setMediaRtpProfileCodecs(codecs);
        mediaRtpPort.setMediaRtpProfile(mediaRtpProfile);

        // stored in database
        this.mediaRtpPortDao.saveRtpPort(mediaRtpPort);
    }

    /**
     * Create record in SIP Stack configuration table.
     *
     * @param portId id of new record in sipstackcfg table.
     */
    private void createSipStackCfg(Integer portId, String domain, boolean authRequired, boolean tcpEnable, Integer tcpPort, boolean udpEnable, Integer udpPort, boolean tlsEnable, Integer tlsPort, SwESdpSecurityMode srtpMode, Integer tlsCertid, Integer tlsMinProtocol, boolean ipFilterEnabled) {
        SipStackCfg sipStackCfg = new SipStackCfg();

        // The realm is saved first, because the configuration stores the realm id.
        Integer realmId = createRealm("registrar" + "@" + domain, portId);
        sipStackCfg.setRealmid(realmId);
        sipStackCfg.setTypeEnum(SipStackECfgType.PROXY);
        sipStackCfg.setPort(portId);
        sipStackCfg.setLocaldomainname(domain);
        sipStackCfg.setAuthrequired(authRequired);

        sipStackCfg.setTcpEnable(tcpEnable);
        // A disabled protocol keeps a null port and is not validated, which is why deletion
        // filters out null ports.
        if (tcpEnable) {
            if (tcpPort == null) {
                // 5060 is the standard SIP port; UDP and TCP can both use it because validatePort
                // also compares protocol numbers.
                tcpPort = 5060;
            }
            validatePort(tcpPort, 6, "tcpPort");
            sipStackCfg.setTcpPort(tcpPort);
        }

        sipStackCfg.setUdpEnable(udpEnable);
        if (udpEnable) {
            if (udpPort == null) {
                udpPort = 5060;
            }
            validatePort(udpPort, 17, "udpPort");
            sipStackCfg.setUdpPort(udpPort);
        }

        sipStackCfg.setTlsEnable(tlsEnable);
        if (tlsEnable) {
            if (tlsPort == null) {
                // 5061 is the standard SIP-over-TLS port, so the TCP and TLS defaults never clash.
                tlsPort = 5061;
            }
            validatePort(tlsPort, 6, "tlsPort");
            sipStackCfg.setTlsPort(tlsPort);
        }
        sipStackCfg.setTlsMinprotocol(tlsMinProtocol);

        sipStackCfg.setSdpSrtpmode(srtpMode.getCode());
        sipStackCfg.setTlsCertid(tlsCertid);

        // Only the maximum registrar expiry is set here; the minimum keeps whatever the entity
        // starts with.
        sipStackCfg.setRegistrarMaxexpiry(180);

        sipStackCfg.setTlsPeerverify(0);

        sipStackCfg.setIpfilterenable(ipFilterEnabled);
        // The relax timeout is the WEB IP filter expiry time multiplied by 1000.
        sipStackCfg.setIpfilterrelaxtout(this.netIpFilterService.getExpiryTime(NetEIpFilterAppType.WEB)*1000);
        this.sipStackCfgDao.save(sipStackCfg);
    }

    private Integer createRealm(String name, Integer portId) {
        SecDigestRealms realm = new SecDigestRealms();
        realm.setRealm(name);
        realm.setOwnerId(portId);
        realm.setOwnerType(SecERealmOwnerType.SIP_STACK_PORT.getCode());
        this.secDigestRealmDao.saveRealm(realm);
        // The id is read from the realm object after saveRealm, so it is expected to be set by the
        // save.
        return realm.getId();
    }

    /**
     * Builds an unsaved codec row with the clock rate chosen by codec type, and sets packet time
     * and channel count to -1.
     */
    public static MediaRtpProfileCodec prepareCodec(SdpERtpCodec typeCodec, int priority, int payloadType) {
        MediaRtpProfileCodec codecPers = new MediaRtpProfileCodec();
        codecPers.setCodec(typeCodec.getCode());
        codecPers.setPriority(priority);
        codecPers.setPayloadtype(payloadType);

        // For example, H264 gives 90000, OPUS gives 48000, and G722 or PCMU falls through to 8000.
        if (typeCodec == SdpERtpCodec.H264 || typeCodec == SdpERtpCodec.H263) {// video codecs use a 90kHz clock
            codecPers.setClockrate(90000);
        } else if (typeCodec == SdpERtpCodec.OPUS) {// opus has 48kHz default
            codecPers.setClockrate(48000);
        } else {
            codecPers.setClockrate(8000);
        }
        codecPers.setPackettime(-1);
        codecPers.setChannels(-1);
        return codecPers;
    }

    private void validatePort(Integer portToUpdate, int protocolNum, String keyName) {
        // A port is rejected if it is missing, already used with the same IP protocol number, or
        // if it is outside 1..65535. The same number on another protocol is allowed, so UDP 5060
        // and TCP 5060 can coexist.
        if (portToUpdate == null || this.netIpPortStatService.getUsedPorts().stream().anyMatch(ipPort -> portToUpdate.equals(ipPort.getPort()) && ipPort.getProtocol() == protocolNum) || portToUpdate <= 0 || portToUpdate >= 65536) {
            throw AxisErrorException.reportInvalidValue(keyName);
        }
    }
    private void validateTcpTlsPort(SipServerJson sipServerJson) {
        // Compares intValue() rather than the Integer objects, so equal numbers match; when either
        // port is missing, the check passes.
        if (sipServerJson.getTlsPort() != null && sipServerJson.getTcpPort() != null && sipServerJson.getTlsPort().intValue() == sipServerJson.getTcpPort().intValue()) {
            throw AxisErrorException.reportInvalidValue("invalid port, TCP and TLS has to have different port number");
        }
    }
}
