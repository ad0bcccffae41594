/*
 * Answers port suggestions and clash checks by gathering every port in use into UsedPort records
 * on each call. configuredPorts reads SIP stacks, RTP interfaces and sources, message bus TCP
 * servers and multicast props, and reportedPorts expands the engine's port statistics. findFree
 * scans a port window for a run of free ports of the requested length. getClashPorts filters the
 * same list to a window and drops the caller's own uses. Nothing is cached, so every call rereads
 * all six tables.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ClashPortJson;
import com.dortedex.aam.admin.api.json.PortJson;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;
import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.error.PortExceptionCodes;

import cz.nn.admin.model.sub.NetIpPortStat;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class PortFuncDaoImpl implements PortFuncDao {

    /**
     * Highest TCP/UDP port number; caps the search window of both suggestions.
     */
    private static final int MAX_PORT = 65535;

    /**
     * One port in use with one IP protocol. Ports the engine reports have owner EXTERNAL and no
     * owner id, since the report does not say whose they are.
     */
    private record UsedPort(int port, int protocol, NetspkEAamPortOwner owner, Integer ownerId) {
    }

    private final DSConf dsConf;
    private final NetAddrRangeDao netAddrRangeDao;

    private final Relation<SipStackCfg> relationSipStackCfg = new Relation<>(SipStackCfg.class);
    private final Relation<AamRtpSource> relationRtpSource = new Relation<>(AamRtpSource.class);
    private final Relation<MediaRtpInterface> relationRtpInterface = new Relation<>(MediaRtpInterface.class);
    private final Relation<MsgbtLlTcpsrv> relationTcpsrv = new Relation<>(MsgbtLlTcpsrv.class);
    private final Relation<AamProp> relationProp = new Relation<>(AamProp.class);
    private final Relation<NetIpPortStat> relationPortStat = new Relation<>(NetIpPortStat.class);

    public PortFuncDaoImpl(DSConf dsConf, NetAddrRangeDao netAddrRangeDao) {
        this.dsConf = dsConf;
        this.netAddrRangeDao = netAddrRangeDao;
    }

    @Override
    public PortJson suggestNetUDPPort() {
        NetAddrRange range = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
        // The base is text; a non-numeric base throws NumberFormatException here.
        int first = Integer.parseInt(range.getBase());
        // The window ends at base + size - 1, capped at MAX_PORT; for example, base 40000 and size
        // 100 give 40000..40099, searched for one free UDP port.
        return findFree(NetEIpProtocol.UDP.getCode(), first, Math.min(first + range.getSize() - 1, MAX_PORT), 1);
    }

    @Override
    public PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range) {
        // A null portOwner makes this switch throw NullPointerException; every owner other than
        // SIP and SIP_TLS starts from 1024.
        int first = switch (portOwner) {
            case SIP -> 5060;
            case SIP_TLS -> 5061;
            default -> 1024;
        };
        return findFree(ipProtocol(protocol), first, MAX_PORT, count(range));
    }

    @Override
    public List<ClashPortJson> getClashPorts(SipEMsgTransport protocol, Integer ownerId, NetspkEAamPortOwner portOwner,
                                             Integer port, Integer range) {
        int ipProtocol = ipProtocol(protocol);
        // Example: port 5060 with range 2 checks 5060 and 5061, and a null or non-positive range
        // checks port alone. A null port throws NullPointerException on unboxing.
        int last = port + count(range) - 1;
        List<UsedPort> configured = configuredPorts();
        // The engine also reports the owner's own ports; those are no clash.
        Set<Integer> ownPorts = configured.stream()
                .filter(used -> isOwn(used, portOwner, ownerId) && used.protocol() == ipProtocol)
                .map(UsedPort::port).collect(Collectors.toSet());
        // Configured and reported uses are merged, so one port can appear twice: once with its
        // owner and once as EXTERNAL.
        List<UsedPort> all = new ArrayList<>(configured);
        all.addAll(reportedPorts());
        List<ClashPortJson> clashes = new ArrayList<>();
        for (UsedPort used : all) {
            // A use is skipped when its protocol differs, when it lies outside port..last, when it
            // is the caller's own, or when it is an engine report of a port the caller has
            // configured with this protocol.
            if (used.protocol() != ipProtocol || used.port() < port || used.port() > last || isOwn(used, portOwner, ownerId)
                    || used.owner() == NetspkEAamPortOwner.EXTERNAL && ownPorts.contains(used.port())) {
                continue;
            }
            ClashPortJson clash = new ClashPortJson();
            clash.setPort(used.port());
            clash.setPortOwner(used.owner());
            clash.setOwnerId(used.ownerId());
            clashes.add(clash);
        }
        return clashes;
    }

    /**
     * The lowest port p in first..last with p to p + count - 1 all free for the protocol. Fails
     * with 409 when there is none.
     */
    private PortJson findFree(int ipProtocol, int first, int last, int count) {
        // Uses of every owner count here, including the one asking, so a port the owner already
        // holds is never suggested.
        List<UsedPort> all = new ArrayList<>(configuredPorts());
        all.addAll(reportedPorts());
        Set<Integer> used = all.stream().filter(u -> u.protocol() == ipProtocol).map(UsedPort::port).collect(Collectors.toSet());
        int run = 0;
        for (int p = first; p <= last; p++) {
            // run counts the consecutive free ports ending at p and resets on a used port.
            // Example: first 5060, count 3, used {5061}: run goes 1, 0, 1, 2, 3, so the answer is
            // 5064 - 3 + 1 = 5062.
            run = used.contains(p) ? 0 : run + 1;
            if (run == count) {
                PortJson portJson = new PortJson();
                portJson.setPort(p - count + 1);
                return portJson;
            }
        }
        // Reached when no run fits, including when first is above last.
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(PortExceptionCodes.AXIS_AAM_PORT_CLASH,
                HttpStatus.CONFLICT.value()));
    }

    private List<UsedPort> configuredPorts() {
        int udp = NetEIpProtocol.UDP.getCode();
        int tcp = NetEIpProtocol.TCP.getCode();
        List<UsedPort> result = new ArrayList<>();
        for (SipStackCfg cfg : relationSipStackCfg.loadManyAll(dsConf)) {
            // Each SIP stack adds up to three uses: UDP and TCP under owner SIP, and TLS as TCP
            // under SIP_TLS. Each is added only when enabled and given a port, and the owner id is
            // the stack's getPort value.
            if (Boolean.TRUE.equals(cfg.getUdpEnable()) && cfg.getUdpPort() != null) {
                result.add(new UsedPort(cfg.getUdpPort(), udp, NetspkEAamPortOwner.SIP, cfg.getPort()));
            }
            if (Boolean.TRUE.equals(cfg.getTcpEnable()) && cfg.getTcpPort() != null) {
                result.add(new UsedPort(cfg.getTcpPort(), tcp, NetspkEAamPortOwner.SIP, cfg.getPort()));
            }
            if (Boolean.TRUE.equals(cfg.getTlsEnable()) && cfg.getTlsPort() != null) {
                result.add(new UsedPort(cfg.getTlsPort(), tcp, NetspkEAamPortOwner.SIP_TLS, cfg.getPort()));
            }
        }
        for (MediaRtpInterface rtpInterface : relationRtpInterface.loadManyAll(dsConf)) {
            // Every port of udpfrom..udpto is listed one by one, both ends included; udpfrom above
            // udpto adds none.
            if (rtpInterface.getUdpfrom() != null && rtpInterface.getUdpto() != null) {
                for (int p = rtpInterface.getUdpfrom(); p <= rtpInterface.getUdpto(); p++) {
                    result.add(new UsedPort(p, udp, NetspkEAamPortOwner.SIP_MEDIA, rtpInterface.getVirtaddr()));
                }
            }
        }
        // RTP sources count as UDP owned by RTP_ENDPOINT, and message bus servers as TCP owned by
        // MSGB, each keyed by its row id.
        relationRtpSource.loadManyAll(dsConf).stream().filter(source -> source.getPort() != null)
                .forEach(source -> result.add(new UsedPort(source.getPort(), udp, NetspkEAamPortOwner.RTP_ENDPOINT, source.getId())));
        relationTcpsrv.loadManyAll(dsConf).stream().filter(tcpsrv -> tcpsrv.getCfg_port() != null)
                .forEach(tcpsrv -> result.add(new UsedPort(tcpsrv.getCfg_port(), tcp, NetspkEAamPortOwner.MSGB, tcpsrv.getId())));
        // A multicast port of 0 means none, as in NetIpPortStatServiceImpl.
        relationProp.loadManyAll(dsConf).stream().filter(prop -> prop.getMcastport() != null && prop.getMcastport() != 0)
                .forEach(prop -> result.add(new UsedPort(prop.getMcastport(), udp, NetspkEAamPortOwner.INTERNAL, prop.getId())));
        return result;
    }

    /**
     * Ports the engine reports as used; a row covers port to port + range - 1.
     */
    private List<UsedPort> reportedPorts() {
        List<UsedPort> result = new ArrayList<>();
        for (NetIpPortStat stat : relationPortStat.loadManyAll(dsConf)) {
            // Rows missing a port or a protocol cannot be placed and are ignored.
            if (stat.getPort() == null || stat.getProtocol() == null) {
                continue;
            }
            // Port 7000 with range 3 marks 7000 to 7002, and with range 0 marks only 7000.
            int count = stat.getRange() == null || stat.getRange() < 1 ? 1 : stat.getRange();
            for (int p = stat.getPort(); p < stat.getPort() + count; p++) {
                result.add(new UsedPort(p, stat.getProtocol(), NetspkEAamPortOwner.EXTERNAL, null));
            }
        }
        return result;
    }

    private static boolean isOwn(UsedPort used, NetspkEAamPortOwner owner, Integer ownerId) {
        // A null ownerId matches nothing, so a caller without an id sees all of its own uses as
        // clashes.
        return used.owner() == owner && ownerId != null && Objects.equals(used.ownerId(), ownerId);
    }

    private static int ipProtocol(SipEMsgTransport protocol) {
        // Only UDP maps to UDP; every other transport, and null, maps to TCP.
        return protocol == SipEMsgTransport.UDP ? NetEIpProtocol.UDP.getCode() : NetEIpProtocol.TCP.getCode();
    }

    private static int count(Integer range) {
        return range == null || range < 1 ? 1 : range;
    }
}
