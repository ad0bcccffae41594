/*
 * Declares the operations that the SIP server, client, trunk and paging VoIP services share:
 * creating a security user with its digest hashes and looking up the realm for a virtual address,
 * deleting the records that hang on a SIP account, client or trunk, creating router ports, and
 * reading or writing a server's audio codecs against a list of supported codec names.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpCodecsJson;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;

import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;

import java.util.List;

/**
 * Records shared by the SIP server, client, trunk and paging VoIP services.
 */
public interface SipIntermediateService {

    Integer createSecUser(int virtaddr, Integer terminalId, String login, String password);

    List<SecUsersDigestHash> prepareHashes(String password, SecUsers secUser);

    String findRealm(int virtaddr);

    void deleteSipStackRemoteServers(SipStackUsers account, Integer trunkId, Integer clientId);

    void deleteSecUserClient(SipStackUsers account, Integer trunkId, Integer clientId);

    void deleteCctStations(SipStackUsers sipStackUsers, Integer clientId);

    void deleteClient(int serverId, int clientId);

    PortRouterUserNumber createPagingVoipPort(String name, String phoneNumber);

    MediaRtpCodecsJson getCodecs(int serverId, List<String> supportedCodecs);

    void setCodecs(int serverId, MediaRtpCodecsJson audioCodecs, List<String> supportedCodecs);

    void deleteTrunk(int serverId, int trunkId);

    Integer createPort(String portName, int psPortProtocolStackId, Integer routerNumber);
}
