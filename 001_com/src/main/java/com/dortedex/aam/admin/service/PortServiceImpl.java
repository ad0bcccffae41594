/*
 * Suggests free ports and checks port clashes for SIP transports, allowing only UDP and TCP; any
 * other protocol is rejected with a 400 error. Suggestions and clash lookups go to the port DAO.
 * The SIP server suggestion also consults the used-port statistics and searches upward for a free
 * port pair when the DAO's TCP suggestion is already used over UDP.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.ClashPortJson;
import com.dortedex.aam.admin.api.json.IpPortStatJson;
import com.dortedex.aam.admin.api.json.PortJson;
import com.dortedex.aam.admin.api.json.SipServerPortsJson;
import com.dortedex.aam.admin.error.PortExceptionCodes;
import com.dortedex.aam.admin.orm.dao.PortFuncDao;

import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class PortServiceImpl implements PortService {

    /**
     * Also passed as an argument of the unsupported-protocol error so the response can list the
     * allowed values.
     */
    private static final List<SipEMsgTransport> SUPPORTED_PROTOCOLS = List.of(SipEMsgTransport.UDP, SipEMsgTransport.TCP);

    private final PortFuncDao portFuncDao;
    private final NetIpPortStatService netIpPortStatService;

    public PortServiceImpl(PortFuncDao portFuncDao, NetIpPortStatService netIpPortStatService) {
        this.portFuncDao = portFuncDao;
        this.netIpPortStatService = netIpPortStatService;
    }

    @Override
    public PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range) {
        validateProtocol(protocol);

        PortJson portJson;
        // UDP ports of RTP endpoints use a dedicated suggestion
        if (protocol.equals(SipEMsgTransport.UDP) && portOwner.equals(NetspkEAamPortOwner.RTP_ENDPOINT)) {
            portJson = portFuncDao.suggestNetUDPPort();
        } else {
            portJson = portFuncDao.suggestPort(protocol, portOwner, range);
        }

        return portJson;
    }

    @Override
    public void checkPort(SipEMsgTransport protocol, Integer ownerId, Integer port, NetspkEAamPortOwner portOwner, Integer range) {
        validateProtocol(protocol);
        List<ClashPortJson> clashPortJsons = portFuncDao.getClashPorts(protocol, ownerId, portOwner, port, range);

        // Any clash with another owner's port fails the check with a 409 error.
        if (!clashPortJsons.isEmpty()) throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(PortExceptionCodes.AXIS_AAM_PORT_CLASH, HttpStatus.CONFLICT.value()));
    }

    @Override
    public SipServerPortsJson suggestSipServerPorts() {
        // A TCP SIP port is requested with range 2. If no UDP use of that port is recorded, it is
        // returned twice, followed by the next port as the TLS port.
        PortJson tcpPort = portFuncDao.suggestPort(SipEMsgTransport.TCP, NetspkEAamPortOwner.SIP, 2);
        List<IpPortStatJson> ipPortStatJsons = netIpPortStatService.getUsedPorts();
        SipServerPortsJson result;

        if (ipPortStatJsons.stream().anyMatch(item -> item.getPort().equals(tcpPort.getPort()) && item.getProtocol().equals(NetEIpProtocol.UDP.getCode()))) {
            result = findSipServerPorts(tcpPort.getPort(), ipPortStatJsons);
        } else {
            result = new SipServerPortsJson(tcpPort.getPort(), tcpPort.getPort(), tcpPort.getPort() + 1);
        }

        return result;
    }

    private SipServerPortsJson findSipServerPorts(Integer basePort, List<IpPortStatJson> ipPortStatJsons) {
        SipServerPortsJson result = null;

        // Candidates run upward to 9999. A base port used over TCP or UDP moves the search by one.
        // A free base is accepted when base + 1 is not used over TCP, otherwise the search jumps
        // by two. For example, with 5060 used, 5061 is tried next; if 5062 is taken over TCP, 5063
        // follows.
        while (basePort <= 9999) {
            Integer finalBasePort = basePort;
            // The negated noneMatch is true when the candidate appears in the statistics with
            // either protocol.
            if (!ipPortStatJsons.stream().noneMatch(item -> item.getPort().equals(finalBasePort) && (item.getProtocol().equals(NetEIpProtocol.TCP.getCode()) || item.getProtocol().equals(NetEIpProtocol.UDP.getCode())))) {
                basePort++;
                continue;
            }

            Integer tlsPort = basePort + 1;
            if (!ipPortStatJsons.stream().anyMatch(item -> item.getPort().equals(tlsPort) && item.getProtocol().equals(NetEIpProtocol.TCP.getCode()))) {
                result = new SipServerPortsJson(basePort, basePort, tlsPort);
                break;
            }
            basePort += 2;
        }

        // Reaching the upper bound without a free pair ends in a 409 error.
        if (result == null) throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(PortExceptionCodes.AXIS_AAM_SIP_SERVER_SUGGESTION_FAILED, HttpStatus.CONFLICT.value()));

        return result;
    }

    private void validateProtocol(SipEMsgTransport protocol) {
        if (!SUPPORTED_PROTOCOLS.contains(protocol))
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(PortExceptionCodes.AXIS_AAM_UNSUPPORTED_PROTOCOL, HttpStatus.BAD_REQUEST.value(), protocol, SUPPORTED_PROTOCOLS));
    }
}
