/*
 * Merges ports reported in the IP port statistics table with ports configured in RTP sources, SIP
 * stack configs and properties into one list, and queues and waits for the maintenance command
 * that refreshes those statistics. getUsedPorts puts the statistic rows first with all their
 * details, then configured UDP ports, then configured TCP ports, each carrying only protocol and
 * port. updateUsedPorts inserts the UPDATE_IP_PORT_STAT command, and checkIpPortCommandAndWait
 * blocks through DbWaitUtil while a maintenance row with command code 12 exists.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.IpPortStatJson;
import com.dortedex.aam.admin.db.model.base.AamPropBase;
import com.dortedex.aam.admin.db.model.base.AamRtpSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.util.DbWaitUtil;

import cz.nn.admin.dao.net.NetIpPortStatDao;
import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.admin.model.base.SipStackCfgBase;
import cz.nn.admin.model.sub.NetIpPortStat;
import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * An implementation of {@link NetIpPortStatService}.
 */
@Service
@Transactional
public class NetIpPortStatServiceImpl implements NetIpPortStatService {

    private final NetIpPortStatDao netIpPortStatDao;
    private final AamMaintenanceDao aamMaintenanceDao;
    private final AamRtpSourceDao aamRtpSourceDao;
    private final SipStackCfgDao sipStackCfgDao;
    private final AamPropDao aamPropDao;

    /**
     * Constructor
     *
     * @param netIpPortStatDao {@link NetIpPortStatDao} bean
     * @param aamMaintenanceDao {@link AamMaintenanceDao} bean
     * @param aamRtpSourceDao {@link AamRtpSourceDao} bean
     * @param sipStackCfgDao {@link SipStackCfgDao} bean
     * @param aamPropDao {@link AamPropDao} bean
     */
    public NetIpPortStatServiceImpl(final NetIpPortStatDao netIpPortStatDao, final AamMaintenanceDao aamMaintenanceDao,
            final AamRtpSourceDao aamRtpSourceDao, final SipStackCfgDao sipStackCfgDao, final AamPropDao aamPropDao) {
        this.netIpPortStatDao = netIpPortStatDao;
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.aamRtpSourceDao = aamRtpSourceDao;
        this.sipStackCfgDao = sipStackCfgDao;
        this.aamPropDao = aamPropDao;
    }

    /**
      * {@inheritDoc}
     */
    @Override
    public List<IpPortStatJson> getUsedPorts() {

        final List<NetIpPortStat> ipPorts = netIpPortStatDao.getIpPortStats();

        // Each statistic row maps one to one to a JSON entry that keeps its id, node, address,
        // range, owner and update fields.
        final List<IpPortStatJson> activePorts = ipPorts.stream()
                .map(ip -> new IpPortStatJson(ip.getId(), ip.getNodeid(), ip.getAddrid(), ip.getProtocol(),
                        ip.getPort(), ip.getRange(), ip.getOwn(), ip.getUpdate()))
                .toList();

        final List<Integer> portsInRtpSource = aamRtpSourceDao.getAll().stream().map(AamRtpSourceBase::getPort).toList();

        // Only configs with UDP enabled contribute their UDP port.
        final List<Integer> udpPortsInSipStackCfg = sipStackCfgDao.getAll().stream().filter(SipStackCfgBase::getUdpEnable)
                .map(SipStackCfgBase::getUdpPort).toList();

        final List<Integer> tcpPortsInSipStackCfg = new ArrayList<>();
        // TLS ports are added to the TCP list too, so a config with TCP and TLS enabled
        // contributes two TCP ports.
        tcpPortsInSipStackCfg.addAll(sipStackCfgDao.getAll().stream().filter(SipStackCfgBase::getTcpEnable)
                .map(SipStackCfgBase::getTcpPort).toList());
        tcpPortsInSipStackCfg.addAll(sipStackCfgDao.getAll().stream().filter(SipStackCfgBase::getTlsEnable)
                .map(SipStackCfgBase::getTlsPort).toList());

        // A multicast port of zero is dropped, so properties without one add nothing.
        final List<Integer> portsInAamProp = aamPropDao.getAll().stream().map(AamPropBase::getMcastport)
                .filter(mcastport -> !mcastport.equals(0))
                .toList();

        // distinct removes duplicates across the three sources, e.g. 5004 in an RTP source and in
        // a property yields one entry; configured ports are not compared with active ports, so a
        // port can appear both as an active row and as a configured entry.
        final List<Integer> allConfiguredUdpPorts = Stream.of(portsInRtpSource, udpPortsInSipStackCfg, portsInAamProp)
                .flatMap(Collection::stream).distinct().toList();

        // Deduplicates the single TCP list, so a port used for both TCP and TLS appears once.
        final List<Integer> allConfiguredTcpPorts = Stream.of(tcpPortsInSipStackCfg).flatMap(Collection::stream).distinct()
                .toList();

        final List<IpPortStatJson> allPorts = new ArrayList<>();
        allPorts.addAll(activePorts);
        allPorts.addAll(allConfiguredUdpPorts.stream()
                .map(confPort -> new IpPortStatJson(null, null, null,
                        NetEIpProtocol.UDP.getCode(), confPort, null, null, null))
                .toList());
        allPorts.addAll(allConfiguredTcpPorts.stream()
                .map(confPort -> new IpPortStatJson(null, null, null,
                        NetEIpProtocol.TCP.getCode(), confPort, null, null, null))
                .toList());

        return allPorts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUsedPorts() {
        final AamMaintenance aamMaintenance = new AamMaintenance();
        // maintenance command for the IP port check
        aamMaintenance.setCommand(NetspkEAamCommand.UPDATE_IP_PORT_STAT.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        // Unlike the screening commands, no site id or parameter is set on this command.
        aamMaintenanceDao.create(aamMaintenance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkIpPortCommandAndWait() throws InterruptedException {
        final List<AamMaintenance> aamMaintenanceList = aamMaintenanceDao.getAll();
        // Returns at once when no maintenance row has command code 12; otherwise it waits in
        // DbWaitUtil, which may throw InterruptedException as declared.
        if (aamMaintenanceList.stream().anyMatch(aamMaintenance -> aamMaintenance.getCommand().equals(12))) {
            final DbWaitUtil dbWaitUtil = new DbWaitUtil();
            dbWaitUtil.waitForNetstat();
        }
    }
}
