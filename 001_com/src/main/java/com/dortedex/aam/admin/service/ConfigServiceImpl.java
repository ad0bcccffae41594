/*
 * Reads and updates two global settings: the multicast address ranges of the leader site's
 * streaming interface, and the speaker TCP port of the message bus channel. The ranges are kept in
 * a NetAddrContainer owned by the leader site's property record. On read they are turned from base
 * and size pairs into text by IPRangeUtil; on write the text is parsed back and passed to
 * GlobalSettingsIFServiceUtil to be stored. The port is copied between the channel's TCP server
 * record and the JSON by two BiConsumer fields. Every method runs in a transaction, and the update
 * methods retry on SaveException, with attempt count and delay taken from configuration properties
 * and a listener bean named retryLogger.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.GlobalServerJson;
import com.dortedex.aam.admin.api.json.NetManagementJson;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.MsgbtChanDao;
import com.dortedex.aam.admin.orm.dao.NetAddrContainerDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.util.GlobalSettingsIFServiceUtil;
import com.dortedex.aam.admin.util.IPRange;
import com.dortedex.aam.admin.util.IPRangeUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.SecurityServiceConfig;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static cz.nn.admin.exceptions.ServerExceptionCodes.MSGBT_LL_TCPSRV_NOT_INIT;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

@Service
@Transactional
public class ConfigServiceImpl implements ConfigService {

    private static final String ROLE_ADMIN = "ROLE_ADMIN";

    private final MsgbtChanDao msgbtChanDao;
    private final UserManageDao userManageDao;
    private final NetAddrContainerDao netAddrContainerDao;
    private final NetAddrRangeDao netAddrRangeDao;
    private final AamSiteDao aamSiteDao;
    private final SecurityServiceConfig securityServiceConfig;

    public ConfigServiceImpl(MsgbtChanDao msgbtChanDao, UserManageDao userManageDao, NetAddrContainerDao netAddrContainerDao,
                             NetAddrRangeDao netAddrRangeDao, AamSiteDao aamSiteDao, SecurityServiceConfig securityServiceConfig) {
        this.msgbtChanDao = msgbtChanDao;
        this.userManageDao = userManageDao;
        this.netAddrContainerDao = netAddrContainerDao;
        this.netAddrRangeDao = netAddrRangeDao;
        this.aamSiteDao = aamSiteDao;
        this.securityServiceConfig = securityServiceConfig;
    }

    /**
     * The address type name is a fixed label, and the multicast range string is built from the
     * stored ranges in container order.
     */
    @Override
    public GlobalServerJson getGlobalServer(){
        NetAddrContainer netAddrContainer = getGlobalNetAddrContainer();
        GlobalServerJson globalServerJson = new GlobalServerJson();
        globalServerJson.setAddrTypeName("Streaming interface");

        final List<NetAddrRange> ranges = netAddrContainer.getRanges();
        final List<IPRange> ipRanges = new ArrayList<>();
        for (final NetAddrRange netAddrRange : ranges) {
            // Each stored range becomes an IPRange of its base address and size before the whole
            // list is turned into text.
            final IPRange ipRange = new IPRange(netAddrRange.getBase(), netAddrRange.getSize());
            ipRanges.add(ipRange);
        }
        String ipRangesToString = IPRangeUtil.ipRangesToString(ipRanges);
        globalServerJson.setMcastRange(ipRangesToString);
        return globalServerJson;
    }

    @Override
    public NetManagementJson getNetManagement(){
        MsgbtChan msgbtChan = msgbtChanDao.getMsgbtChan();
        NetManagementJson msgbtJson = new NetManagementJson();
        // Copies only the speaker port into a fresh JSON object.
        msgbtChanToMsgbtJson.accept(msgbtChan, msgbtJson);

        return msgbtJson;
    }


    @Override
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateNetManagement(final NetManagementJson msgbtJson){
        MsgbtChan msgbtChan = msgbtChanDao.getMsgbtChan();
        // Throws before anything is saved if the channel has no TCP server record.
        msgbtJsonToMsgbtChan.accept(msgbtJson, msgbtChan);
        msgbtChanDao.saveMsgbtChan(msgbtChan);
    }

    @Override
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateGlobalServer(GlobalServerJson globalServerJson){
        // A missing or empty range string is rejected before any parsing or database access.
        Validate.notEmpty(globalServerJson.getMcastRange(), "mcastRange");

        final String mcastRange = globalServerJson.getMcastRange();
        final List<IPRange> ipRanges = IPRangeUtil.ipRanges(mcastRange);

        NetAddrContainer globalNetAddrContainer = getGlobalNetAddrContainer();
        // The owner id is taken from the loaded container, and the owner type is always the
        // multicast one. Because this call goes through this rather than the Spring proxy, the
        // @Retryable on saveContainerRanges is not applied here, and only this method's own retry
        // covers it.
        saveContainerRanges(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR, globalNetAddrContainer.getOwnerid(), ipRanges);
    }

    /**
     * The leader site is found with getPrivateLeaderSite. Its property record id, together with
     * the multicast owner type code, picks the container.
     */
    private NetAddrContainer getGlobalNetAddrContainer() {
        final AamSite globalSite = aamSiteDao.getPrivateLeaderSite();
        return netAddrContainerDao.getNetAddrContainer(
                NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR.getCode(), globalSite
                        .getAamProp().getId());
    }

    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    @Override
    public void saveContainerRanges(final NetEAddrContainerOwnerType ownerType,
                                      final Integer ownerId,
                                      final List<IPRange> ipRanges) {
        // Delegates to the shared helper, passing both DAOs it needs to store the container's
        // ranges.
        GlobalSettingsIFServiceUtil.saveContainerRanges(ownerType, ownerId, ipRanges, netAddrContainerDao, netAddrRangeDao);
    }

    /**
     * Copies the JSON speaker port into the channel's TCP server config. If that TCP server record
     * is missing, it throws MSGBT_LL_TCPSRV_NOT_INIT with status 500.
     */
    BiConsumer<NetManagementJson, MsgbtChan> msgbtJsonToMsgbtChan = new BiConsumer<>() {
        @Override
        public void accept(NetManagementJson msgbtJson, MsgbtChan msgbtChan) {
            if(msgbtChan.getMsgbtLlTcpsrv() == null){
               throw new AxisErrorException( prepareAxisErrorResponse(MSGBT_LL_TCPSRV_NOT_INIT,
                        HttpStatus.INTERNAL_SERVER_ERROR.value()));
            }
                msgbtChan.getMsgbtLlTcpsrv().setCfg_port(msgbtJson.getSpeakerPort());
            }

    };

    /**
     * Reads the configured port from the channel's TCP server record into the JSON speaker port.
     */
    BiConsumer<MsgbtChan, NetManagementJson> msgbtChanToMsgbtJson = new BiConsumer<>() {
        @Override
        public void accept(MsgbtChan msgbtChan, NetManagementJson msgbtJson) {
            msgbtJson.setSpeakerPort(msgbtChan.getMsgbtLlTcpsrv().getCfg_port());
        }

    };
}
