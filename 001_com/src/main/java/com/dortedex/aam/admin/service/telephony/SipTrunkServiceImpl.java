/*
 * Manages the SIP trunks of a SIP server. Each trunk is stored as a SipStackUsers row of type
 * ACCOUNT that points to a proxy remote-server row, and optionally to a registrar remote-server
 * row and to login credentials in sec_user_clients, with a matching sec user created through
 * SipIntermediateService. listTrunks and getTrunk read these rows and build SipServerTrunkJson,
 * adding live registration and keep-alive status from the account-state DAO. createTrunk validates
 * the request and saves the rows in dependency order. updateTrunk compares the request with the
 * current getTrunk view and rewrites the proxy, credential and registrar rows only when their own
 * field groups differ.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;
import com.dortedex.aam.admin.db.model.base.SecUserClientsBase;
import com.dortedex.aam.admin.db.model.base.SipStackRemoteServersBase;
import com.dortedex.aam.admin.db.model.sub.SecUserClients;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackRemoteServers;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SecUserClientsDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackNetitfAccountStateDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackRemoteServersDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.dao.UserManageDaoImpl;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.common.spring.web.validation.Verify;
import cz.nn.netspeaker.common.gen.enums.SipStackEKeepAliveMode;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional(readOnly = true)
public class SipTrunkServiceImpl implements SipTrunkService {

    /**
     * Maps codec names to their default RTP payload type numbers, for example PCMA to 8. It is a
     * public, mutable HashMap that is filled once in the static block below.
     */
    public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();

    static {
        CODECS_TO_DEFAULT_PT.put("PCMU", 0);
        CODECS_TO_DEFAULT_PT.put("PCMA", 8);
        CODECS_TO_DEFAULT_PT.put("G722", 9);
        CODECS_TO_DEFAULT_PT.put("L16", 11);
    }

    private final SipStackCfgDao sipStackCfgDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final SipStackRemoteServersDao sipStackRemoteServersDao;
    private final SecUserClientsDao secUserClientsDao;
    private final SecUsersDao secUsersDao;
    private final SipStackNetitfAccountStateDao sipStackNetitfAccountStateDao;
    private final UserManageDaoImpl userManageDao;
    private final SipIntermediateService sipIntermediateService;


    /**
     * Spring injects all collaborators through this single constructor, and each one is kept in a
     * final field.
     */
    public SipTrunkServiceImpl(SipStackCfgDao sipStackCfgDao, SipStackUsersDao sipStackUsersDao,
                               SipStackRemoteServersDao sipStackRemoteServersDao, SecUserClientsDao secUserClientsDao, SecUsersDao secUsersDao,
                               SipStackNetitfAccountStateDao sipStackNetitfAccountStateDao, UserManageDaoImpl userManageDao, SipIntermediateService sipIntermediateService) {
        this.sipStackCfgDao = sipStackCfgDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.sipStackRemoteServersDao = sipStackRemoteServersDao;
        this.secUserClientsDao = secUserClientsDao;
        this.secUsersDao = secUsersDao;
        this.sipStackNetitfAccountStateDao = sipStackNetitfAccountStateDao;
        this.userManageDao = userManageDao;
        this.sipIntermediateService = sipIntermediateService;
    }

    /**
     * Builds one SipServerTrunkJson per ACCOUNT-type user of the server, using the same field
     * mapping as getTrunk. Each trunk needs several DAO calls: proxy, optional credentials,
     * optional registrar, registration state and keep-alive status.
     */
    @Override
    public List<SipServerTrunkJson> listTrunks(int serverId) {
        log.info("Listing trunks of SIP server with ID={}.", serverId);
        // Called only for its effect; the returned configuration is discarded.
        sipStackCfgDao.load(serverId);
        // loadByVirtaddr can return users of several types, and the filter keeps only ACCOUNT
        // rows, so other SIP users of the server never appear as trunks.
        List<SipStackUsers> accounts = sipStackUsersDao.loadByVirtaddr(serverId)
                .stream().filter(ssu -> ssu.getTypeEnum() == SipStackEUserType.ACCOUNT)
                .toList();
        List<SipServerTrunkJson> trunks = new ArrayList<>();
        accounts.forEach(account -> {
            // The proxy is loaded without a null check because every trunk gets a proxy row in
            // createTrunk. Credentials and registrar are looked up only when their IDs are set,
            // and otherwise stay empty Optionals.
            SipStackRemoteServers proxySvr = sipStackRemoteServersDao.load(account.getProxysrvId());
            Optional<SecUserClients> credentialsOpt = (account.getSecclientid() != null) ?
                    Optional.of(secUserClientsDao.getSecUserClients(account.getSecclientid())) :
                    Optional.empty();
            Optional<SipStackRemoteServers> registrarSvrOpt = (account.getRegistrarsrvId() != null) ?
                    Optional.of(sipStackRemoteServersDao.load(account.getRegistrarsrvId())) :
                    Optional.empty();

            String regStatus = sipStackNetitfAccountStateDao.getAccountRegStateByAccountId(account.getId());

            SipServerTrunkJson trunk = new SipServerTrunkJson();
            trunk.setId(account.getId());
            trunk.setName(account.getDescr());
            trunk.setProxyAddress(proxySvr.getSPadr());
            // The UDP port is reported as the proxy port. createTrunk and updateTrunk write the
            // same value to the TCP and UDP ports, so either would read back the same number.
            trunk.setProxyPort(proxySvr.getSParsUdpPort());
            trunk.setProxyTransport(account.getProxysrvTransportEnum());
            trunk.setDefaultAccount(account.isAccountDefault());
            // Authentication is derived from whether a credentials row is linked, not from a
            // stored flag. The password is never copied into the response.
            trunk.setAuthentication(account.getSecclientid() != null);
            trunk.setLogin(credentialsOpt.map(SecUserClientsBase::getLogin).orElse(null));
            trunk.setRegistration(account.isRegistrationEnable());
            trunk.setRemoteUserId(account.getAccountname());
            trunk.setRegistration(account.isRegistrationEnable());
            trunk.setRegistrationExpiry(account.getRegistrationExpiry());
            trunk.setRegistrationRetrytout(account.getRegistrationRetrytout());
            // Address and port become null when no registrar row is linked. The registrar ID
            // survives when updateTrunk turns registration off, so a disabled registration can
            // still report its old registrar.
            trunk.setRegistrarAddress(registrarSvrOpt.map(SipStackRemoteServersBase::getSPadr).orElse(null));
            trunk.setRegistrarPort(registrarSvrOpt.map(SipStackRemoteServersBase::getSParsUdpPort).orElse(null));
            trunk.setRegistrarTransport(account.getRegistrarsrvTransportEnum());
            trunk.setRegStatus(regStatus);
            // Only OPTION counts as keep-alive on; both NONE and a null mode map to false.
            trunk.setConnectionKeepaliveFlag(account.getKeepaliveModeEnum() == SipStackEKeepAliveMode.OPTION);
            trunk.setConnectionKeepaliveTimeout(account.getKeepaliveTout());
            trunk.setConnectionKeepAliveStatus(sipStackNetitfAccountStateDao.getAccountKeepaliveStatusByAccountId(account.getId()));
            trunk.setDisabled(account.isDisabled());
            trunks.add(trunk);
        });
        log.info("Trunks of SIP server with ID={}: {}", serverId, trunks);
        return trunks;
    }

    /**
     * Returns the same view as one element of listTrunks, after checking that the trunk belongs to
     * this server and is an ACCOUNT. updateTrunk uses it as the baseline for change detection.
     */
    @Override
    public SipServerTrunkJson getTrunk(int serverId, int trunkId) {
        log.info("Getting trunk with ID={} of SIP server with ID={}.", trunkId, serverId);
        sipStackCfgDao.load(serverId);
        SipStackUsers account = sipStackUsersDao.load(trunkId);
        // A trunk's port field holds the owning server's port, which createTrunk copies from the
        // server configuration. A trunk ID from another server therefore fails here with a
        // conflict instead of leaking its data.
        Verify.noConflict(account.getPort() == serverId, "Trunk {} does not belong to SIP server {}", trunkId, serverId);
        Verify.noConflict(account.getTypeEnum() == SipStackEUserType.ACCOUNT, "Object {} is not a SIP server trunk", trunkId);
        Optional<SecUserClients> credentialsOpt = (account.getSecclientid() != null) ?
                Optional.of(secUserClientsDao.getSecUserClients(account.getSecclientid())) :
                Optional.empty();
        SipStackRemoteServers proxySvr = sipStackRemoteServersDao.load(account.getProxysrvId());
        Optional<SipStackRemoteServers> registrarSvrOpt = (account.getRegistrarsrvId() != null) ?
                Optional.of(sipStackRemoteServersDao.load(account.getRegistrarsrvId())) : Optional.empty();
        String regStatus = sipStackNetitfAccountStateDao.getAccountRegStateByAccountId(trunkId);

        SipServerTrunkJson sipServerTrunkJson = new SipServerTrunkJson();
        sipServerTrunkJson.setId(account.getId());
        sipServerTrunkJson.setName(account.getDescr());
        sipServerTrunkJson.setProxyAddress(proxySvr.getSPadr());
        sipServerTrunkJson.setProxyPort(proxySvr.getSParsUdpPort());
        sipServerTrunkJson.setProxyTransport(account.getProxysrvTransportEnum());
        sipServerTrunkJson.setDefaultAccount(account.isAccountDefault());
        sipServerTrunkJson.setAuthentication(account.getSecclientid() != null);
        sipServerTrunkJson.setLogin(credentialsOpt.map(SecUserClientsBase::getLogin).orElse(null));
        sipServerTrunkJson.setRegistration(account.isRegistrationEnable());
        sipServerTrunkJson.setRemoteUserId(account.getAccountname());
        sipServerTrunkJson.setRegistration(account.isRegistrationEnable());
        sipServerTrunkJson.setRegistrationExpiry(account.getRegistrationExpiry());
        sipServerTrunkJson.setRegistrationRetrytout(account.getRegistrationRetrytout());
        sipServerTrunkJson.setRegistrarAddress(registrarSvrOpt.map(SipStackRemoteServersBase::getSPadr).orElse(null));
        sipServerTrunkJson.setRegistrarPort(registrarSvrOpt.map(SipStackRemoteServersBase::getSParsUdpPort).orElse(null));
        sipServerTrunkJson.setRegistrarTransport(account.getRegistrarsrvTransportEnum());
        sipServerTrunkJson.setRegStatus(regStatus);
        sipServerTrunkJson.setConnectionKeepaliveFlag(account.getKeepaliveModeEnum() == SipStackEKeepAliveMode.OPTION);
        sipServerTrunkJson.setConnectionKeepaliveTimeout(account.getKeepaliveTout());
        sipServerTrunkJson.setConnectionKeepAliveStatus(sipStackNetitfAccountStateDao.getAccountKeepaliveStatusByAccountId(account.getId()));
        sipServerTrunkJson.setDisabled(account.isDisabled());

        log.info("Trunk with ID = {}: {}", trunkId, sipServerTrunkJson);
        return sipServerTrunkJson;
    }

    /**
     * Writes in its own transaction and is retried on SaveException, with the attempt count and
     * delay read from the datasource retry properties. Each retry runs the whole method again from
     * validation.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public int createTrunk(int serverId, SipServerTrunkJson trunkJson) {
        log.info("Parameters to create trunk: {}", trunkJson);
        // The loaded configuration is kept because its port becomes the new account's port.
        SipStackCfg sipStackCfg = sipStackCfgDao.load(serverId);
        // Null is passed as the owner because the trunk has no ID yet; updateTrunk passes the
        // trunk ID in this position.
        createOrUpdateTrunkValidation(trunkJson, null);

        // The proxy row is saved first so that its generated ID can be stored on the account. One
        // port is written to both the TCP and UDP fields.
        SipStackRemoteServers proxySvr = new SipStackRemoteServers();
        proxySvr.setSPadr(trunkJson.getProxyAddress());
        proxySvr.setSParsTcpPort(trunkJson.getProxyPort());
        proxySvr.setSParsUdpPort(trunkJson.getProxyPort());
        sipStackRemoteServersDao.save(proxySvr);
        log.info("Proxy server {}:{} created. ID = {}.", proxySvr.getSPadr(), proxySvr.getSParsTcpPort(), proxySvr.getId());

        SipStackUsers account = new SipStackUsers();
        account.setTypeEnum(SipStackEUserType.ACCOUNT);
        account.setDescr(trunkJson.getName());
        // This port is what getTrunk and updateTrunk later compare with serverId to confirm
        // ownership.
        account.setPort(sipStackCfg.getPort());
        account.setProxysrvId(proxySvr.getId());
        account.setProxysrvTransportEnum(trunkJson.getProxyTransport());

        // The nullable flag gives three states: true stores OPTION, false stores NONE, and null
        // stores no mode at all. getTrunk reads both NONE and no mode as false.
        if (trunkJson.getConnectionKeepaliveFlag() != null && trunkJson.getConnectionKeepaliveFlag().equals(true)) {
            account.setKeepaliveModeEnum(SipStackEKeepAliveMode.OPTION);
        } else if (trunkJson.getConnectionKeepaliveFlag() != null) {
            account.setKeepaliveModeEnum(SipStackEKeepAliveMode.NONE);
        } else {
            account.setKeepaliveMode(null);
        }
        account.setKeepaliveTout(trunkJson.getConnectionKeepaliveTimeout());

        // Credentials are saved before the account, with the password run through
        // EncryptUtils.encodePassword, so that their ID can be linked through secclientid.
        if (trunkJson.isAuthentication()) {
            // save into sec_user_clients
            SecUserClients credentials = new SecUserClients();
            credentials.setLogin(trunkJson.getLogin());
            credentials.setPassword(EncryptUtils.encodePassword(trunkJson.getPassword()));
            secUserClientsDao.save(credentials);
            log.info("Sec_user_clients credentials with ID = {} created.", credentials.getId());
            account.setSecclientid(credentials.getId());
        }
        // The registrar transport is stored even when registration is off, because validation
        // requires it in every request.
        account.setRegistrarsrvTransportEnum(trunkJson.getRegistrarTransport());
        // Only with registration are a registrar row, the remote user ID and the expiry and retry
        // intervals stored. Without it these account fields stay unset and registrationEnable is
        // never set here.
        if (trunkJson.isRegistration()) {
            SipStackRemoteServers registrarSvr = new SipStackRemoteServers();
            registrarSvr.setSPadr(trunkJson.getRegistrarAddress());
            registrarSvr.setSParsUdpPort(trunkJson.getRegistrarPort());
            registrarSvr.setSParsTcpPort(trunkJson.getRegistrarPort());
            sipStackRemoteServersDao.save(registrarSvr);
            log.info("Registrar server {}:{} created. ID = {}", registrarSvr.getSPadr(), registrarSvr.getSParsUdpPort(), registrarSvr.getId());

            account.setRegistrationEnable(true);
            account.setRegistrationExpiry(trunkJson.getRegistrationExpiry());
            account.setRegistrationRetrytout(trunkJson.getRegistrationRetrytout());
            account.setAccountname(trunkJson.getRemoteUserId());
            account.setRegistrarsrvId(registrarSvr.getId());
            account.setRegistrarsrvTransportEnum(trunkJson.getRegistrarTransport());
        }
        // Disabled is written only when the request provides it; otherwise the entity keeps
        // whatever value it starts with.
        if (trunkJson.getDisabled() != null) {
            account.setDisabled(trunkJson.getDisabled());
        }
        // The account must be saved before the sec user is created, because createSecUser takes
        // the generated account ID.
        sipStackUsersDao.save(account);

        // The sec user is fetched by the ID that createSecUser returns and attached to the
        // in-memory account.
        if (trunkJson.isAuthentication()) {
            //create sec_user if we need + hashes
            Integer secUserId = sipIntermediateService
                    .createSecUser(serverId, account.getId(), trunkJson.getLogin(), trunkJson.getPassword());
            SecUsers secUser = secUsersDao.getSecUser(secUserId);
            account.setSecUser(secUser);
            log.info("Sec_users credentials with ID = {} created.", secUserId);
        }

        log.info("SIP trunk ID = {} created.", account.getId());
        return account.getId();
    }

    /**
     * Runs with the same transaction and retry settings as createTrunk. Nothing is written when
     * the request matches the current trunk; otherwise the name, proxy transport, keep-alive
     * settings and registrar transport are always taken from the request, and the proxy,
     * credential and registrar rows change only when their own field groups differ.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateTrunk(int serverId, int trunkId, SipServerTrunkJson trunkJson) {
        log.info("Parameters to update trunk with ID={}: {}", trunkId, trunkJson);
        sipStackCfgDao.load(serverId);
        createOrUpdateTrunkValidation(trunkJson, trunkId);
        // getTrunk also performs the ownership and type checks, so a foreign trunk ID fails here
        // before anything is written.
        SipServerTrunkJson oldJson = getTrunk(serverId, trunkId);
        if (!trunkJson.isDirtyFieldEquals(oldJson, null)) {
            // The account is loaded together with its sec user because the credential-update
            // branch below edits account.getSecUser() directly.
            SipStackUsers account = sipStackUsersDao.loadWithSecUser(trunkId);
            Verify.noConflict(account.getPort() == serverId, "Trunk {} does not belong to SIP server {}", trunkId, serverId);
            Verify.noConflict(account.getTypeEnum() == SipStackEUserType.ACCOUNT, "Object {} is not a SIP server trunk", trunkId);
            account.setDescr(trunkJson.getName());
            SipStackRemoteServers proxySvr = sipStackRemoteServersDao.load(account.getProxysrvId());
            // The existing proxy row is edited in place, so its ID and the account's link to it
            // stay the same.
            if (!trunkJson.isDirtyFieldEquals(oldJson, Set.of("proxyAddress", "proxyPort"))) {
                proxySvr.setSPadr(trunkJson.getProxyAddress());
                proxySvr.setSParsTcpPort(trunkJson.getProxyPort());
                proxySvr.setSParsUdpPort(trunkJson.getProxyPort());
                sipStackRemoteServersDao.save(proxySvr);
                log.info("Proxy server ID = {} updated to {}:{}.", proxySvr.getId(), proxySvr.getSPadr(), proxySvr.getSParsTcpPort());
            }
            account.setProxysrvTransportEnum(trunkJson.getProxyTransport());

            // As in createTrunk, a null flag in the request clears the stored keep-alive mode
            // rather than keeping the old one.
            if (trunkJson.getConnectionKeepaliveFlag() != null && trunkJson.getConnectionKeepaliveFlag().equals(true)) {
                account.setKeepaliveModeEnum(SipStackEKeepAliveMode.OPTION);
            } else if (trunkJson.getConnectionKeepaliveFlag() != null) {
                account.setKeepaliveModeEnum(SipStackEKeepAliveMode.NONE);
            } else {
                account.setKeepaliveMode(null);
            }
            account.setKeepaliveTout(trunkJson.getConnectionKeepaliveTimeout());

            // Three cases. With no linked credentials and authentication requested, credentials
            // and a sec user are created as in createTrunk. With linked credentials, the login is
            // updated and the password only when one is supplied. With authentication false,
            // neither branch runs and any existing credential rows stay linked.
            if (!trunkJson.isDirtyFieldEquals(oldJson, Set.of("authentication", "login", "password"))) {
                if (account.getSecclientid() == null && trunkJson.isAuthentication()) {
                    // save into sec_user_clients
                    SecUserClients credentials = new SecUserClients();
                    credentials.setLogin(trunkJson.getLogin());
                    credentials.setPassword(EncryptUtils.encodePassword(trunkJson.getPassword()));
                    secUserClientsDao.save(credentials);
                    log.info("Sec_user_clients credentials ID = {} created.", credentials.getId());
                    account.setSecclientid(credentials.getId());

                    //create sec_user if we need + hashes
                    Integer secUserId = sipIntermediateService
                            .createSecUser(serverId, account.getId(), trunkJson.getLogin(), trunkJson.getPassword());
                    SecUsers secUser = secUsersDao.getSecUser(secUserId);
                    account.setSecUser(secUser);
                    log.info("Sec_users credentials with ID = {} created.", secUserId);
                } else if (account.getSecclientid() != null && trunkJson.isAuthentication()) {
                    SecUserClients credentials = secUserClientsDao.getSecUserClients(account.getSecclientid());
                    credentials.setLogin(trunkJson.getLogin());
                    // A null password keeps the stored encoded password, so a client can change
                    // the login without resending the secret.
                    if (trunkJson.getPassword() != null) {
                        credentials.setPassword(EncryptUtils.encodePassword(trunkJson.getPassword()));
                    }
                    secUserClientsDao.save(credentials);
                    log.info("Sec_user_clients credentials ID = {} updated.", credentials.getId());

                    SecUsers secUser = account.getSecUser();
                    secUser.setLogin(trunkJson.getLogin());
                    // Digest hashes are recomputed only for a new password. They are saved after
                    // the sec user through userManageDao, one call per hash; a null or empty list
                    // saves nothing.
                    List<SecUsersDigestHash> userHashes = null;
                    if (trunkJson.getPassword() != null) {
                        userHashes = sipIntermediateService.prepareHashes(trunkJson.getPassword(), secUser);
                    }
                    secUsersDao.saveSecUser(secUser);
                    if (userHashes != null && !userHashes.isEmpty()) {
                        userHashes.forEach(userManageDao::saveDigestHash);
                    }
                }
            }
            account.setRegistrarsrvTransportEnum(trunkJson.getRegistrarTransport());
            // Registration on: an existing registrar row is edited in place, or a new one is
            // created and linked, and the remote user ID is rewritten. Registration off: only the
            // enable flag is cleared, and the registrar link, remote user ID and intervals are
            // kept.
            if (!trunkJson.isDirtyFieldEquals(oldJson, Set.of("registration", "registrarAddress", "registrarPort", "remoteUserId", "registrationRetrytout", "registrationExpiry"))) {
                if (trunkJson.isRegistration()) {
                    account.setRegistrationEnable(true);
                    if (account.getRegistrarsrvId() == null) {
                        SipStackRemoteServers registrarSvr = new SipStackRemoteServers();
                        registrarSvr.setSPadr(trunkJson.getRegistrarAddress());
                        registrarSvr.setSParsUdpPort(trunkJson.getRegistrarPort());
                        registrarSvr.setSParsTcpPort(trunkJson.getRegistrarPort());
                        sipStackRemoteServersDao.save(registrarSvr);
                        log.info("Registrar server {}:{} created. ID = {}", registrarSvr.getSPadr(), registrarSvr.getSParsUdpPort(), registrarSvr.getId());
                        account.setAccountname(trunkJson.getRemoteUserId());
                        account.setRegistrarsrvId(registrarSvr.getId());
                        setIntervals(trunkJson, account);
                    } else {
                        SipStackRemoteServers registrarSvr = sipStackRemoteServersDao.load(account.getRegistrarsrvId());
                        registrarSvr.setSPadr(trunkJson.getRegistrarAddress());
                        registrarSvr.setSParsUdpPort(trunkJson.getRegistrarPort());
                        registrarSvr.setSParsTcpPort(trunkJson.getRegistrarPort());
                        sipStackRemoteServersDao.save(registrarSvr);
                        log.info("Registrar server ID = {} updated.", registrarSvr.getId());
                        account.setAccountname(trunkJson.getRemoteUserId());
                        setIntervals(trunkJson, account);
                    }
                } else {
                    account.setRegistrationEnable(false);
                }
            }
            if (trunkJson.getDisabled() != null) {
                account.setDisabled(trunkJson.getDisabled());
            }
            // A single save persists every account field changed above, including the new
            // secclientid and registrar link.
            sipStackUsersDao.save(account);
            log.info("SIP trunk ID = {} updated.", account.getId());
        }
    }

    /**
     * Deletion is handed to SipIntermediateService unchanged, inside this method's transaction and
     * retry settings; no server or trunk checks are made here.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void deleteTrunk(int serverId, int trunkId) {
        sipIntermediateService.deleteTrunk(serverId, trunkId);
    }

    /**
     * Checks run in order and stop at the first failure. Name, proxy address, port, proxy
     * transport and registrar transport are always required. Login is required only with
     * authentication, and registrar data only with registration. The password is never checked
     * here.
     */
    private void createOrUpdateTrunkValidation(SipServerTrunkJson trunkJson, Integer ownerId) {
        Validate.notEmpty(trunkJson.getName(), "name");
        Validate.notEmpty(trunkJson.getProxyAddress(), "proxyAddress");
        Validate.notNull(trunkJson.getProxyPort(), "proxyPort");
        Validate.notNull(trunkJson.getProxyTransport(), "proxyTransport");
        if (trunkJson.isAuthentication()) {
            Validate.notEmpty(trunkJson.getLogin(), "login");
            // A login already used by another SIP user is rejected with SIP_AUTH_ID_TAKEN and HTTP
            // 409, and the error carries the login. The owner ID is passed along with the login to
            // checkSipLoginExists.
            if (secUsersDao.checkSipLoginExists(trunkJson.getLogin(), ownerId)) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.SIP_AUTH_ID_TAKEN, HttpStatus.CONFLICT.value(), trunkJson.getLogin()));
            }
        }
        Validate.notNull(trunkJson.getRegistrarTransport(), "registrarTransport");
        if (trunkJson.isRegistration()) {
            Validate.notEmpty(trunkJson.getRemoteUserId(), "remoteUserId");
            Validate.notEmpty(trunkJson.getRegistrarAddress(), "registrarAddress");
            Validate.notNull(trunkJson.getRegistrarPort(), "registrarPort");
        }
    }

    /**
     * Copies only the intervals that are present, so null keeps the stored value. For example,
     * expiry 3600 with a null retry timeout sets the expiry to 3600 and leaves the retry timeout
     * unchanged.
     */
    private void setIntervals(SipServerTrunkJson trunkJson, SipStackUsers account) {
        if (trunkJson.getRegistrationExpiry() != null) {
            account.setRegistrationExpiry(trunkJson.getRegistrationExpiry());
        }
        if (trunkJson.getRegistrationRetrytout() != null) {
            account.setRegistrationRetrytout(trunkJson.getRegistrationRetrytout());
        }
    }

}
