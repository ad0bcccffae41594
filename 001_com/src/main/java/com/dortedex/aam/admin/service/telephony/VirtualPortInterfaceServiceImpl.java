/*
 * Keeps one RTP UDP port range per virtaddr, tied to the PAGING address type, and lists every node
 * with its network interfaces and its PAGING interface choice. The lookup, create and delete steps
 * each resolve the PAGING address type id first. They pair it with the MEDIA_RTP_INTERFACE bind
 * type code, the same pair that is written into the bind row on create, used to find the
 * interface, and used to delete the bind row. Creating saves the interface and then a bind row
 * pointing at its id. Deleting removes the bind row before the interface. The two write methods
 * are retried on SaveException.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.NetInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.NodeIfaceJson;
import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;
import com.dortedex.aam.admin.orm.dao.NetIfaceBindDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.dao.net.NetInterfaceAddrAssignDao;
import cz.nn.admin.dao.net.NetInterfaceAddrDao;
import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.admin.model.sub.NetInterfaceAddrAssign;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.admin.model.sub.NetInterfaceBind;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceBindType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VirtualPortInterfaceServiceImpl implements VirtualPortInterfaceService {

    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;
    private final MediaRtpInterfaceDao mediaRtpInterfaceDao;
    private final NetIfaceBindDao netInterfaceBindDao;
    private final DbItfInstancesDao dbItfInstancesDao;
    private final NetInterfaceAddrAssignDao netInterfaceAddrAssignDao;
    private final NetInterfaceAddrDao netInterfaceAddrDao;

    public VirtualPortInterfaceServiceImpl(
            NetInterfaceAddrTypeDao netInterfaceAddrTypeDao,
            MediaRtpInterfaceDao mediaRtpInterfaceDao,
            NetIfaceBindDao netInterfaceBindDao,
            DbItfInstancesDao dbItfInstancesDao,
            NetInterfaceAddrAssignDao netInterfaceAddrAssignDao,
            NetInterfaceAddrDao netInterfaceAddrDao) {

        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
        this.mediaRtpInterfaceDao = mediaRtpInterfaceDao;
        this.netInterfaceBindDao = netInterfaceBindDao;
        this.dbItfInstancesDao = dbItfInstancesDao;
        this.netInterfaceAddrAssignDao = netInterfaceAddrAssignDao;
        this.netInterfaceAddrDao = netInterfaceAddrDao;
    }


    /**
     * Works as an upsert: an existing interface for virtaddr gets only its UDP range replaced,
     * while a missing one is created together with its PAGING bind row. udpMin and udpMax are
     * stored as given. Retries on SaveException use the attempt count and delay from the
     * spring.datasource.retry properties and report through the retryLogger bean.
     */
    @Override
    @Retryable(
            value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void setRtpInterface(Integer virtaddr, MediaRtpInterfaceJson mediaRtpInterfaceJson) {

        Optional<MediaRtpInterface> mediaRtpInterfaceOpt = getMediaRtpInterface(virtaddr);

        if(mediaRtpInterfaceOpt.isPresent()) {

            MediaRtpInterface mediaRtpInterface = mediaRtpInterfaceOpt.get();

            mediaRtpInterface.setUdpfrom(mediaRtpInterfaceJson.getUdpMin());
            mediaRtpInterface.setUdpto(mediaRtpInterfaceJson.getUdpMax());


            // Only udpfrom and udpto change here, so the virtaddr and the existing bind row stay
            // as they were.
            mediaRtpInterfaceDao.saveMediaRtpInterface(mediaRtpInterface);

        } else {

            createRtpInterface(virtaddr, mediaRtpInterfaceJson);

        }

    }


    /**
     * Saves the interface before building the bind row, because the bind row's objectid is read
     * from the entity's id after the save. The method returns that same id.
     */
    private Integer createRtpInterface(Integer virtaddr, MediaRtpInterfaceJson mediaRtpInterfaceJson) {

        MediaRtpInterface mediaRtpInterface = new MediaRtpInterface();
        mediaRtpInterface.setUdpfrom(mediaRtpInterfaceJson.getUdpMin());
        mediaRtpInterface.setUdpto(mediaRtpInterfaceJson.getUdpMax());
        mediaRtpInterface.setVirtaddr(virtaddr);

        mediaRtpInterfaceDao.saveMediaRtpInterface(mediaRtpInterface);

        NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.PAGING);

        // The bind row stores the MEDIA_RTP_INTERFACE code, the PAGING type id and the new
        // interface id. These are the same type id and code that getMediaRtpInterface passes to
        // its lookup.
        NetInterfaceBind netInterfaceBind = new NetInterfaceBind();
        netInterfaceBind.setObjecttype(NetEInterfaceBindType.MEDIA_RTP_INTERFACE.getCode());
        Integer addrTypeId = netInterfaceAddrType.getId();
        netInterfaceBind.setAddrtypeid(addrTypeId);
        netInterfaceBind.setObjectid(mediaRtpInterface.getId());

        netInterfaceBindDao.saveNetInterfaceBind(netInterfaceBind);

        return mediaRtpInterface.getId();

    }


    /**
     * Does nothing when no interface is found for virtaddr, so repeated deletes are harmless.
     * Retry settings match setRtpInterface.
     */
    @Override
    @Retryable(
            value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger"
    )
    public void deleteRtpInterface(Integer virtaddr) {

        Optional<MediaRtpInterface> mediaRtpInterfaceOpt = getMediaRtpInterface(virtaddr);

        if(mediaRtpInterfaceOpt.isEmpty()) {

            return;

        }

        MediaRtpInterface mediaRtpInterface = mediaRtpInterfaceOpt.get();

        NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.PAGING);

        // The bind row is keyed by the interface id, bind code and PAGING type id, so it is
        // removed first, while the interface id is still in hand.
        netInterfaceBindDao.deleteNetInterfaceBind(
                mediaRtpInterface.getId(),
                NetEInterfaceBindType.MEDIA_RTP_INTERFACE.getCode(),
                netInterfaceAddrType.getId());

        mediaRtpInterfaceDao.deleteRtpInterface(mediaRtpInterface.getId());

    }

    /**
     * A read that can also write: when no interface exists, it creates one with the default block
     * 30000 to 31999, which is 2000 ports. It then returns that range.
     */
    @Override
    public MediaRtpInterfaceJson getRtpInterface(Integer virtaddr) {

        Optional<MediaRtpInterface> mediaRtpInterfaceOpt = getMediaRtpInterface(virtaddr);

        if(mediaRtpInterfaceOpt.isEmpty()) {

            // no interface yet, create one with the default RTP port block
            MediaRtpInterfaceJson json = new MediaRtpInterfaceJson();
            json.setUdpMin(30000);
            json.setUdpMax(31999);

            this.createRtpInterface(virtaddr, json);
            // Re-reads after creating so that the get() below has a value. If the lookup still
            // finds nothing, get() throws NoSuchElementException.
            mediaRtpInterfaceOpt = this.getMediaRtpInterface(virtaddr);
        }

        MediaRtpInterface mediaRtpInterface = mediaRtpInterfaceOpt.get();
        MediaRtpInterfaceJson mediaRtpInterfaceJson = new MediaRtpInterfaceJson();
        mediaRtpInterfaceJson.setUdpMin(mediaRtpInterface.getUdpfrom());
        mediaRtpInterfaceJson.setUdpMax(mediaRtpInterface.getUdpto());

        return  mediaRtpInterfaceJson;

    }

    /**
     * The single lookup used by the set, delete and get paths. It is keyed on virtaddr plus the
     * PAGING type id and the MEDIA_RTP_INTERFACE code.
     */
    private Optional<MediaRtpInterface> getMediaRtpInterface(Integer virtaddr) {
        NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.PAGING);
        Optional<MediaRtpInterface> mediaRtpInterfaceOpt = mediaRtpInterfaceDao.getMediaRtpInterfaceByVirtaddr(virtaddr, netInterfaceAddrType.getId(), NetEInterfaceBindType.MEDIA_RTP_INTERFACE.getCode());
        return  mediaRtpInterfaceOpt;
    }


    /**
     * Builds one entry per node instance returned by getAll. For example, a node assigned PAGING
     * address 7 that has three interfaces yields selectedInterfaceId 7 and three interface
     * entries. A node with no assignment leaves selectedInterfaceId unset but still lists its
     * interfaces.
     */
    @Override
    public List<NodeIfaceJson> getNodesIface(Integer virtaddr) {

        NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(NetEInterfaceAddrType.PAGING);
        Integer addrTypeId = netInterfaceAddrType.getId();

        List<DbItfInstances> instances = dbItfInstancesDao.getAll();

        ArrayList<NodeIfaceJson> result = new ArrayList<>();
        for(DbItfInstances dbItfInstances : instances) {

            NodeIfaceJson nodePortRangeJson = new NodeIfaceJson();
            nodePortRangeJson.setNodeId(dbItfInstances.getId());
            nodePortRangeJson.setNodeName(dbItfInstances.getName());

            // The assignment is looked up by PAGING type id and node id, so only the PAGING choice
            // of each node is reported.
            Optional<NetInterfaceAddrAssign> assignedInterface = netInterfaceAddrAssignDao.getAssignedInterface(addrTypeId, dbItfInstances.getId());
            if(assignedInterface.isPresent()) {

                NetInterfaceAddrAssign netInterfaceAddrAssign = assignedInterface.get();
                nodePortRangeJson.setSelectedInterfaceId(netInterfaceAddrAssign.getAddrid());

            }

            List<NetInterfaceJson> netInterfaceJsons = new ArrayList<>();
            // The node id is narrowed with intValue() because getNetInterfaces takes an int.
            List<NetInterfaceAddr> netInterfaces = netInterfaceAddrDao.getNetInterfaces(dbItfInstances.getId().intValue());
            for(NetInterfaceAddr netInterfaceAddr :  netInterfaces) {
                NetInterfaceJson netInterfaceJson = new NetInterfaceJson();
                netInterfaceJson.setInterfaceId(netInterfaceAddr.getId());
                netInterfaceJson.setIpAddress(netInterfaceAddr.getIpaddr());
                // The display name comes from the linked NetInterface, while the id and IP come
                // from the address record itself.
                netInterfaceJson.setName(netInterfaceAddr.getNetInterface().getName());
                netInterfaceJsons.add(netInterfaceJson);
            }

            nodePortRangeJson.setNetInterfaces(netInterfaceJsons);
            result.add(nodePortRangeJson);

        }

        return result;
    }



}
