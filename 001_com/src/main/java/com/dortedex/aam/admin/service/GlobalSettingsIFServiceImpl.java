/*
 * Serves the global network settings of the admin API by turning DAO entities into the
 * controller's JSON objects and applying JSON edits back to them. It covers the node list with
 * assigned interface addresses, per-type interface assignment, the multicast IP range kept in the
 * global address container, the Bonjour advertisement bitmask in the global properties, web proxy
 * HTTP/HTTPS access and the port range. The class is @Transactional, so each public call runs in
 * one transaction, and most writers retry on SaveException. The only mutable state is the lazily
 * cached id of the STREAMING address type, kept for the bean's lifetime.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.BonjourJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.HttpProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.MCastRangeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrAssignJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrAssignListJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrFullJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrTypeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NodeInfoJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.PortRangeJson;
import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.AamGlobalPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.NetAddrContainerDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.util.GlobalSettingsIFServiceUtil;
import com.dortedex.aam.admin.util.IPRange;
import com.dortedex.aam.admin.util.IPRangeUtil;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.dao.net.NetInterfaceAddrAssignDao;
import cz.nn.admin.dao.net.NetInterfaceAddrDao;
import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.admin.dao.net.NetWebProxyDao;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.admin.model.sub.NetInterfaceAddrAssign;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.admin.model.sub.NetWebProxy;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.netspeaker.common.gen.enums.NetEDnsService;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class GlobalSettingsIFServiceImpl implements GlobalSettingsIFService {

    /**
     * Field initializers run before the constructor body assigns the DAOs. This works only because
     * the inner mapper reads netInterfaceAddrAssignDao when apply is called, not when it is
     * constructed.
     */
    FunctionImplementation mapNodes = new FunctionImplementation();
    private final DbItfInstancesDao dbItfInstancesDao;
    private final NetInterfaceAddrDao netInterfaceAddrDao;
    private final NetInterfaceAddrAssignDao netInterfaceAddrAssignDao;
    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final NetAddrContainerDao netAddrContainerDao;
    private final NetAddrRangeDao netAddrRangeDao;
    private final AamSiteDao aamSiteDao;
    private final AamGlobalPropDao aamGlobalPropDao;
    private final NetWebProxyDao netWebProxyDao;
    /**
     * Id of the STREAMING interface address type. It is null until ensurePrimaryAddrTypeId first
     * loads it, and is then reused by every later unassign call.
     */
    private Integer primaryAddrTypeId;
    private final NetIpPortStatService netIpPortStatService;

    public GlobalSettingsIFServiceImpl(DbItfInstancesDao dbItfInstancesDao,
            NetInterfaceAddrDao netInterfaceAddrDao,
            NetInterfaceAddrAssignDao netInterfaceAddrAssignDao,
            NetInterfaceAddrTypeDao netInterfaceAddrTypeDao,
            NetAddrContainerDao netAddrContainerDao,
            NetAddrRangeDao netAddrRangeDao,
            AamSiteDao aamSiteDao,
            AamGlobalPropDao aamGlobalPropDao,
            NetWebProxyDao netWebProxyDao,
            NetIpPortStatService netIpPortStatService) {
        this.dbItfInstancesDao = dbItfInstancesDao;
        this.netInterfaceAddrDao = netInterfaceAddrDao;
        this.netInterfaceAddrAssignDao = netInterfaceAddrAssignDao;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.netAddrContainerDao = netAddrContainerDao;
        this.netAddrRangeDao = netAddrRangeDao;
        this.aamSiteDao = aamSiteDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
        this.netWebProxyDao = netWebProxyDao;
        this.netIpPortStatService = netIpPortStatService;
    }

    @Override
    public List<NodeInfoJson> getNodes() {
        // Each node costs one extra DAO query, made inside mapNodes to load its assigned
        // interfaces.
        List<DbItfInstances> all = dbItfInstancesDao.getAll();
        return all
                .stream()
                .map(i -> mapNodes.apply(i))
                .toList();
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void assignInterfaces(int nodeId, NetInterfaceAddrAssignListJson netInterfaceAddrAssignJson) {
        // For every requested type, whatever address the node currently holds for that type is
        // released first, so the new address replaces it rather than being added beside it. Types
        // not named in the list keep their assignments.
        netInterfaceAddrAssignJson.getNetInterfaceAddrList().forEach(item -> {
            // unassign old interfaces
            Optional<NetInterfaceAddrAssign> assignedInterfaceOpt = netInterfaceAddrAssignDao.getAssignedInterface(item.getNetInterfaceAddrTypeId(), nodeId);
            if (assignedInterfaceOpt.isPresent()) {
                NetInterfaceAddrAssign netInterfaceAddrAssign = assignedInterfaceOpt.get();
                netInterfaceAddrAssignDao.unassign(item.getNetInterfaceAddrTypeId(), netInterfaceAddrAssign.getAddrid(), nodeId);
            }
            // assign new interface
            netInterfaceAddrAssignDao.assign(item.getNetInterfaceAddrTypeId(), item.getNetInterfaceAddrId(), nodeId);
        });
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void unassignInterface(int nodeId, int netInterfaceAddrId) {
        // Unassigning always uses the STREAMING type, whatever other types the address may also be
        // assigned under.
        ensurePrimaryAddrTypeId();
        netInterfaceAddrAssignDao.unassign(primaryAddrTypeId, netInterfaceAddrId, nodeId);
    }

    @Override
    public List<NetInterfaceAddrJson> getNetInterfaceAddrs(Integer nodeId) {
        List<NetInterfaceAddr> netInterfaces;
        // A null node id means the addresses of all nodes are returned, not an empty list.
        if(nodeId != null){
            netInterfaces = netInterfaceAddrDao.getNetInterfaces(nodeId);
        } else {
            netInterfaces = netInterfaceAddrDao.getNetInterfaces();
        }
        List<NetInterfaceAddrJson> jsons = netInterfaces.stream().map(nia -> {

            NetInterfaceAddrJson netInterfaceAddrJson = new NetInterfaceAddrJson();
            netInterfaceAddrJson.setIpAddress(nia.getIpaddr());
            netInterfaceAddrJson.setNetInterfaceAddrId(nia.getId());
            // Name and validity come from the owning NetInterface, so each address entity must
            // carry one.
            netInterfaceAddrJson.setNetInterfaceName(nia.getNetInterface().getName());
            netInterfaceAddrJson.setNodeId(nia.getNodeid());
            netInterfaceAddrJson.setValid(nia.getNetInterface().isValid());

            return netInterfaceAddrJson;
        }).toList();
        return jsons;
    }

    @Override
    public List<NetInterfaceAddrFullJson> getNetInterfaceAddrsFull() {
        List<NetInterfaceAddr> interfaceAddrFull = netInterfaceAddrDao.getNetInterfaceAddrFull();
        List<NetInterfaceAddrFullJson> jsons = interfaceAddrFull.stream().map(nia -> {

            NetInterfaceAddrJson netInterfaceAddrJson = new NetInterfaceAddrJson();

            NetInterfaceAddrFullJson netInterfaceAddrFullJson = new NetInterfaceAddrFullJson();
            netInterfaceAddrFullJson.setNetInterfaceAddr(netInterfaceAddrJson);

            netInterfaceAddrJson.setIpAddress(nia.getIpaddr());
            netInterfaceAddrJson.setNetInterfaceAddrId(nia.getId());
            netInterfaceAddrJson.setNetInterfaceName(nia.getNetInterface().getName());
            netInterfaceAddrJson.setNodeId(nia.getNodeid());
            netInterfaceAddrJson.setValid(nia.getNetInterface().isValid());

            // When the entity has no assignment list, netInterfaceAddrTypes is left unset on the
            // JSON rather than set to an empty list. An empty list still yields an empty type
            // list.
            if(nia.getNetInterfaceAddrAssign() != null){
                List<NetInterfaceAddrTypeJson> netInterfaceAddrTypeJsonList = nia.getNetInterfaceAddrAssign().stream().map(a -> {

                    NetInterfaceAddrTypeJson netInterfaceAddrTypeJson = new NetInterfaceAddrTypeJson();
                    netInterfaceAddrTypeJson.setId(a.getNetInterfaceAddrType().getId());
                    netInterfaceAddrTypeJson.setName(a.getNetInterfaceAddrType().getName());
                    netInterfaceAddrTypeJson.setImplicit(a.getNetInterfaceAddrType().getImplicit());
                    netInterfaceAddrTypeJson.setType(a.getNetInterfaceAddrType().getTypeEnum());

                    return netInterfaceAddrTypeJson;
                }).toList();

                netInterfaceAddrFullJson.setNetInterfaceAddrTypes(netInterfaceAddrTypeJsonList);

            }

            return netInterfaceAddrFullJson;
        }).toList();
        return jsons;
    }

    /**
     * Maps one node row to NodeInfoJson with its assigned (address id, address type id) pairs. It
     * is a non-static inner class so it can reach the outer instance's assign DAO.
     */
    private final class FunctionImplementation implements Function<DbItfInstances, NodeInfoJson> {
        @Override
        public NodeInfoJson apply(DbItfInstances instance) {
            NodeInfoJson nodeInfoJson = new NodeInfoJson();
            nodeInfoJson.setId(instance.getId());
            nodeInfoJson.setName(instance.getName());
            List<NetInterfaceAddrAssign> assignedList = netInterfaceAddrAssignDao.getAssignedInterfaces(instance.getId());
            nodeInfoJson.setNetInterfaceAddrList(assignedList
                    .stream()
                    .map(item -> new NetInterfaceAddrAssignJson(item.getAddrid(), item.getAddrtypeid()))
                    .toList());

            return nodeInfoJson;
        }
    }

    /**
     * Loads the STREAMING type only on the first call. Later calls reuse the cached id without
     * querying.
     */
    private void ensurePrimaryAddrTypeId() {
        if (primaryAddrTypeId == null) {
            NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.STREAMING);
            primaryAddrTypeId = netInterfaceAddrType.getId();
        }
    }

    @Override
    public MCastRangeJson getMCastRange() {
        NetAddrContainer netAddrContainer = getGlobalNetAddrContainer();
        MCastRangeJson mcastRangeJson = new MCastRangeJson();

        // Only the first stored range is reported. Any further ranges in the container are ignored
        // here.
        final List<NetAddrRange> ranges = netAddrContainer.getRanges();
        // With no ranges the JSON is returned with its start and end addresses left unset.
        if (ranges.size() == 0) {
            // TODO - better handling
            return mcastRangeJson;
        }
        List<IPRange> ipRanges = new ArrayList<>();
        ipRanges.add(new IPRange(ranges.get(0).getBase(), ranges.get(0).getSize()));
        String ipRangesToString = IPRangeUtil.ipRangesToString(ipRanges);

        // The util's text is split at the first dash into start and end. If there is no dash, or
        // it sits at index 0, the whole text is used as both the start and the end address.
        int indexOf = ipRangesToString.indexOf("-");
        if (indexOf > 0) {
            mcastRangeJson.setStartIPAddress(ipRangesToString.substring(0, indexOf));
            mcastRangeJson.setEndIPAddress(ipRangesToString.substring(indexOf + 1));
        } else {
            mcastRangeJson.setStartIPAddress(ipRangesToString);
            mcastRangeJson.setEndIPAddress(ipRangesToString);
        }
        return mcastRangeJson;
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setMCastRange(MCastRangeJson mCastRangeJson) {
        // Validate.notNull rejects a request that is missing either end before anything is parsed
        // or saved.
        Validate.notNull(mCastRangeJson.getStartIPAddress(), "startAddress");
        Validate.notNull(mCastRangeJson.getEndIPAddress(), "endAddress");
        // Both addresses are joined as "start-end" and parsed back. Anything that does not come
        // out as exactly one range is refused with a RuntimeException.
        List<IPRange> ipRanges = IPRangeUtil.ipRanges(mCastRangeJson.getStartIPAddress() + "-" + mCastRangeJson.getEndIPAddress());
        if (ipRanges.size() != 1) {
            throw new RuntimeException("Unable to detect ip addreses for " + mCastRangeJson);
        }
        // The global container is read only for its owner id. The util then stores the new single
        // range for that owner under the multicast container type.
        NetAddrContainer globalNetAddrContainer = getGlobalNetAddrContainer();
        // Update NetAddrContainer and NetAddrRange
        saveContainerRanges(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR, globalNetAddrContainer.getOwnerid(), ipRanges);
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setBonjourSingle(BonjourJson bonjourJson) {
        // The cache is dropped first so that the read-modify-write below starts from the stored
        // mask and not a cached copy.
        aamGlobalPropDao.invalidateCache();
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        int dnsAdv = aamGlobalProp.getDnsadv();
        // Each listed service has its bit set or cleared according to bonjourEnabled, and the
        // other bits are kept. For example, mask 0x80 with service code 2 enabled becomes 0x84.
        for (NetEDnsService s : bonjourJson.getServiceAdv()) {
            dnsAdv = setService(dnsAdv, s.getCode(), bonjourJson.getBonjourEnabled());
        }
        aamGlobalProp.setDnsadv(dnsAdv);
        aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void setBonjourGlobal(BonjourJson bonjourJson) {
        aamGlobalPropDao.invalidateCache();
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        // Enabling replaces the whole mask with 0x80, which clears every per-service bit, and
        // disabling writes 0. A null flag leaves the mask untouched.
        if (bonjourJson.getBonjourEnabled() != null) {
            aamGlobalProp.setDnsadv(Boolean.TRUE.equals(bonjourJson.getBonjourEnabled()) ? 0x80 : 0x00);
        }
        // A null or empty instance name keeps the stored name.
        if (bonjourJson.getInstanceName() != null && !bonjourJson.getInstanceName().isEmpty()) {
            aamGlobalProp.setDnsinstance(bonjourJson.getInstanceName());
        }
        aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
    }

    @Override
    public BonjourJson getBonjourGlobal() {
        aamGlobalPropDao.invalidateCache();
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        BonjourJson bonjourJson = new BonjourJson();
        // Bonjour counts as enabled when the 0x80 bit is set
        bonjourJson.setBonjourEnabled((aamGlobalProp.getDnsadv() & 0x80) != 0);
        List<NetEDnsService> serviceList = new ArrayList<>();
        // A service is reported when the bit at its code is set. For example, mask 0x84 lists the
        // service with code 2.
        for (NetEDnsService s : NetEDnsService.values()) {
            if (isEnabled(aamGlobalProp.getDnsadv(), s.getCode())) {
                serviceList.add(s);
            }
        }
        bonjourJson.setServiceAdv(serviceList);
        bonjourJson.setInstanceName(aamGlobalProp.getDnsinstance());
        return bonjourJson;
    }

    @Override
    public HttpProxyJson getWebAccess() {
        NetWebProxy netWebProxy = netWebProxyDao.getOne();
        HttpProxyJson httpProxyJson = new HttpProxyJson();
        httpProxyJson.setHttpsEnabled(netWebProxy.getTlsenable());
        httpProxyJson.setHttpEnabled(netWebProxy.getTcpenable());
        httpProxyJson.setHttpsPort(netWebProxy.getTlsport());
        httpProxyJson.setHttpPort(netWebProxy.getTcpport());
        httpProxyJson.setTlsMinProtocol(netWebProxy.getTlsminprotocolEnum());
        httpProxyJson.setTlsCertId(netWebProxy.getTlscertid());
        return httpProxyJson;
    }

    /**
     * Copies onto the entity only the fields the JSON marks dirty, so absent fields keep their
     * stored values. Each enable flag is applied before its port check, so a request that enables
     * HTTP and sets the port in one go stores the port. A port sent while its protocol ends up
     * disabled is dropped.
     */
    BiConsumer<NetWebProxy, HttpProxyJson> toWebProxyJson = (netWebProxy, httpProxyJson) -> {
        if (httpProxyJson.isDirtyField("httpEnabled")) {
            netWebProxy.setTcpenable(httpProxyJson.getHttpEnabled());
        }
        if (Boolean.TRUE.equals(netWebProxy.getTcpenable())) {
            if (httpProxyJson.isDirtyField("httpPort")) {
                netWebProxy.setTcpport(httpProxyJson.getHttpPort());
            }
        }
        if (httpProxyJson.isDirtyField("httpsEnabled")) {
            netWebProxy.setTlsenable(httpProxyJson.getHttpsEnabled());
        }
        if (Boolean.TRUE.equals(netWebProxy.getTlsenable())) {
            if (httpProxyJson.isDirtyField("httpsPort")) {
                netWebProxy.setTlsport(httpProxyJson.getHttpsPort());
            }
        }
        if (httpProxyJson.isDirtyField("tlsCertId")) {
            netWebProxy.setTlscertid(httpProxyJson.getTlsCertId());
        }
        if (httpProxyJson.isDirtyField("tlsMinProtocol")) {
            // The minimum TLS protocol is stored as its enum code, while getWebAccess reads it
            // back through getTlsminprotocolEnum.
            netWebProxy.setTlsminprotocol(httpProxyJson.getTlsMinProtocol().getCode());
        }
    };

    @Override
    public void updateWebAccess(HttpProxyJson httpProxyJson) {
        // Reads the current proxy row, applies the dirty fields, and writes it back, so concurrent
        // edits to different fields do not overwrite each other within one request.
        NetWebProxy netWebProxy = netWebProxyDao.getOne();
        toWebProxyJson.accept(netWebProxy, httpProxyJson);
        netWebProxyDao.update(netWebProxy);
        // Runs after the save so that the port usage statistics see the ports just stored.
        netIpPortStatService.updateUsedPorts();
    }

    @Override
    public List<NetInterfaceAddrTypeJson> getNetInterfaceAddrTypes() {
        List<NetInterfaceAddrType> addrTypeList = netInterfaceAddrTypeDao.loadAll();
        return addrTypeList.stream().map(
                item ->
                        new NetInterfaceAddrTypeJson(item.getId(), item.getName(), item.getImplicit(), item.getTypeEnum())
        ).toList();
    }

    @Override
    public void setPortRange(PortRangeJson range) {
        // The port range is a NetAddrRange of type PORT whose base holds the start port as text.
        NetAddrRange netAddrRange = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
        netAddrRange.setBase(range.getStartPort().toString());
        // The size counts both ends, so ports 5000 to 5099 are stored as base "5000" with size
        // 100.
        netAddrRange.setSize(range.getEndPort() - range.getStartPort() + 1);
        netAddrRangeDao.save(netAddrRange);
    }

    @Override
    public PortRangeJson getPortRange() {
        NetAddrRange range = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
        Integer startPort = Integer.parseInt(range.getBase());
        // This inverts setPortRange: base "5000" with size 100 gives an end of 5000 + 100 - 1 =
        // 5099.
        Integer endPort = startPort + range.getSize() - 1;
        return new PortRangeJson(Integer.parseInt(range.getBase()), endPort);
    }

    private boolean isEnabled(int dnsAdv, int position) {
        // Shift binds tighter than &, so this tests bit `position`. For example, 0x84 shifted
        // right by 2 is 0x21, and & 1 gives 1.
        return (dnsAdv >> position & 1) == 1;
    }

    private int setService(int dnsAdv, int position, boolean serviceEnabled) {
        int bit = serviceEnabled ? 1 : 0;
        int mask = 1 << position;
        // Clears the target bit with ~mask and then ORs in the new value. For example, 0x84 at
        // position 2 disabled gives 0x80, and 0x80 at position 2 enabled gives 0x84.
        return (dnsAdv & ~mask) | ((bit << position) & mask);
    }

    private NetAddrContainer getGlobalNetAddrContainer() {
        // The global multicast container is owned by the AAM property row of the private leader
        // site, and the lookup is keyed by container owner type code and that id.
        AamSite globalSite = aamSiteDao.getPrivateLeaderSite();
        return netAddrContainerDao.getNetAddrContainer(
                NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR.getCode(),
                globalSite.getAamProp().getId());
    }

    /**
     * Passes both container and range DAOs to the util, which writes the container's ranges for
     * the given owner.
     */
    public void saveContainerRanges(NetEAddrContainerOwnerType ownerType, Integer ownerId, List<IPRange> ipRanges) {
        GlobalSettingsIFServiceUtil.saveContainerRanges(ownerType, ownerId, ipRanges, netAddrContainerDao,netAddrRangeDao );

    }
}
