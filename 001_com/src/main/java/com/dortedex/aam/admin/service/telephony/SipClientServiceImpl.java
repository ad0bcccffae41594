/*
 * Manages SIP server clients. Each client is a SIP stack user row of type AOR, with a CCT user, a
 * CCT station and an optional security user holding its login and password digests. createClient
 * writes these rows in a fixed order. updateClient edits them in place, but when the login or
 * password changes it deletes the client and creates it again. Reads go through clientToJson,
 * which adds registration details when they can be loaded. The class default is a read-only
 * transaction, and the mutating methods override it with read-write transactions retried on
 * SaveException.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;
import com.dortedex.aam.admin.db.model.base.SecUsersBase;
import com.dortedex.aam.admin.db.model.base.SipStackUsersBase;
import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.SipStackRegistrarDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctStationDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.dao.UserManageDaoImpl;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.common.spring.web.validation.Verify;
import cz.nn.netspeaker.common.gen.enums.CcESc;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;
import cz.nn.netspeaker.common.gen.enums.SipStackEKeepAliveMode;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional(readOnly = true)
public class SipClientServiceImpl implements SipClientService {

  /**
   * The group name handed to createCctUserInGroup for every CCT user that createClient creates.
   */
  private static final String SIP_GROUP_NAME = "sipPort";

  /**
   * A mutable static map, filled once in the static block. It maps codec names, matched
   * case-sensitively, to their static RTP payload type numbers, for example "PCMA" to 8.
   */
  public static final Map<String, Integer> CODECS_TO_DEFAULT_PT = new HashMap<>();

  static {
    CODECS_TO_DEFAULT_PT.put("PCMU", 0);
    CODECS_TO_DEFAULT_PT.put("PCMA", 8);
    CODECS_TO_DEFAULT_PT.put("G722", 9);
    CODECS_TO_DEFAULT_PT.put("L16", 11);
  }

  private final CctUserService cctUserService;
  private final CctUserDao cctUserDao;

  private final CctStationDao cctStationDao;
  private final SipStackUsersDao sipStackUsersDao;
  private final SecUsersDao secUsersDao;
  private final UserManageDaoImpl userManageDao;
  private final SipIntermediateService sipIntermediateService;

  private final SipStackCfgDao sipStackCfgDao;

  private final SipStackRegistrarDao sipStackRegistrarDao;
  public SipClientServiceImpl(
      CctUserDao cctUserDao,
      CctUserService cctUserService,
      CctStationDao cctStationDao,
      SipStackUsersDao sipStackUsersDao,
      SecUsersDao secUsersDao,
      UserManageDaoImpl userManageDao,
      SipIntermediateService sipIntermediateService, SipStackCfgDao sipStackCfgDao,
      SipStackRegistrarDao sipStackRegistrarDao) {
    this.cctUserDao = cctUserDao;
    this.cctUserService = cctUserService;
    this.cctStationDao = cctStationDao;
    this.sipStackUsersDao = sipStackUsersDao;
    this.secUsersDao = secUsersDao;
    this.userManageDao = userManageDao;
    this.sipIntermediateService = sipIntermediateService;
    this.sipStackCfgDao = sipStackCfgDao;
    this.sipStackRegistrarDao = sipStackRegistrarDao;
  }

  /**
   * Loads every stack user of the server together with its station. Only AOR entries are clients
   * here, so any other type is dropped before mapping.
   */
  @Override
  public List<SipServerClientJson> listClients(int serverId) {
    List<SipStackUsers> sipStackUsers = sipStackUsersDao.loadWithStations(serverId);
    List<SipServerClientJson> clients = sipStackUsers.stream()
        .filter(ssu -> ssu.getTypeEnum() == SipStackEUserType.AOR)
        .map(this::clientToJson)
        .toList();
    log.info("Clients of SIP server with ID={}: {}", serverId, clients);
    return clients;
  }

  @Override
  public SipServerClientJson getClient(int serverId, int clientId) {
    // Port holds the owning server ID. A record whose port differs from serverId, or whose type is
    // not AOR, is never returned as this server's client.
    SipStackUsers sipStackUsers = sipStackUsersDao.loadWithStationsById(clientId);
    Verify.noConflict(sipStackUsers.getPort().equals(serverId),
        "Client {} does not belong to SIP server {}", clientId, serverId);
    Verify.noConflict(sipStackUsers.getTypeEnum() == SipStackEUserType.AOR,
        "Object {} is not a SIP server client", clientId);

    if (sipStackUsers.getPort().equals(serverId)
        && sipStackUsers.getTypeEnum() == SipStackEUserType.AOR) {

      log.info("Client with ID={} of SIP server with ID={}: {}", clientId, serverId, sipStackUsers);
      return clientToJson(sipStackUsers);
    }
    throw new IllegalStateException(
        "SIP server " + serverId + " does not have client " + clientId);
  }

  @Transactional
  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public int createClient(int serverId, SipServerClientJson clientJson) {
    log.info("Parameters to create client of SIP server with ID={}: {}", serverId, clientJson);

    // Login and password come as a pair. A login without a password, or a password without a
    // login, is rejected before anything is read or written.
    Verify.noConflict(clientJson.getLogin() == null && clientJson.getPassword() == null
        || clientJson.getLogin() != null && clientJson.getPassword() != null,
        "Either both login and password, or neither of them must be present.");
    Validate.notEmpty(clientJson.getName(), "name");
    Validate.notEmpty(clientJson.getUserId(), "userId");

    // The duplicate check runs before any row is written, so a taken login creates nothing. It
    // answers with SIP_AUTH_ID_TAKEN and HTTP status 409.
    if (clientJson.getLogin() != null && secUsersDao.checkSipLoginExists(clientJson.getLogin(),
        null)) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
          GeneralExceptionCodes.SIP_AUTH_ID_TAKEN, HttpStatus.CONFLICT.value(),
          clientJson.getLogin()));
    }

    // create SIP stack user
    SipStackUsers sipStackUser = new SipStackUsers();
    // The AOR type is what listClients and getClient filter on, so a record saved with any other
    // type would not be listed as a client.
    sipStackUser.setTypeEnum(SipStackEUserType.AOR);
    sipStackUser.setDescr(clientJson.getName());
    sipStackUser.setUserinfo(clientJson.getUserId());
    sipStackUser.setPort(serverId);
    sipStackUser.setDisabled(clientJson.isDisabled());
    sipStackUser.setKeepaliveModeEnum(SipStackEKeepAliveMode.NONE);
    // The stack user is saved first because the ID read from it afterwards links the station to it
    // and is passed to createSecUser.
    sipStackUsersDao.save(sipStackUser);

    // create CCT user
    Integer userId = cctUserService.createCctUserInGroup(
        serverId, clientJson.getName(), clientJson.getUserId(), SIP_GROUP_NAME);

    // create CCT station
    CctStations cctStation = new CctStations();
    // The station takes the client name, the SIP station class and the new CCT user's ID. Its
    // owner port is the server and its owner terminal is the stack user, which ties the station
    // back to this client.
    cctStation.setName(clientJson.getName());
    cctStation.setStationclass(CcESc.SIP.getCode());
    cctStation.setUserid(userId);
    cctStation.setOwnerPortid(serverId);
    cctStation.setOwnerTerminalid(sipStackUser.getId());
    cctStationDao.saveCctStation(cctStation);

    log.info("SIP client \"{}\" created.", cctStation.getName());

    // create user authentication
    sipIntermediateService.createSecUser(serverId, sipStackUser.getId(), clientJson.getLogin(),
        clientJson.getPassword());

    // This stack user ID is the clientId that getClient, updateClient and deleteClient expect.
    return sipStackUser.getId();
  }

  @Transactional
  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public void updateClient(int serverId, int clientId, SipServerClientJson clientJson) {
    log.info("Parameters to update client with ID={} of SIP server with ID={}: {}",
        clientId, serverId, clientJson);

    // do validations
    SipStackUsers sipStackUsers = sipStackUsersDao.loadWithStationsById(clientId);
    Verify.noConflict(sipStackUsers.getPort().equals(serverId),
        "Client {} does not belong to SIP server {}", clientId, serverId);
    Verify.noConflict(sipStackUsers.getTypeEnum() == SipStackEUserType.AOR,
        "Object {} is not a SIP server client", clientId);
    Verify.noConflict(clientJson.getLogin() == null && clientJson.getPassword() == null
        || clientJson.getLogin() != null && clientJson.getPassword() != null,
        "Either both login and password, or neither of them must be present.");
    Validate.notEmpty(clientJson.getName(), "name");
    Validate.notEmpty(clientJson.getUserId(), "userId");

    // update SIP stack user and user authentication
    SecUsers secUser = sipStackUsers.getSecUser();
    // Stays null unless an existing security user receives a new password, so the hash save
    // further down is skipped otherwise.
    List<SecUsersDigestHash> userHashes = null;
    // A client created without credentials has no security user, so one is created now from the
    // request's login and password and then attached.
    if (secUser == null) {
      Integer secUserId = sipIntermediateService.createSecUser(serverId, clientId,
          clientJson.getLogin(), clientJson.getPassword());
      secUser = secUsersDao.getSecUser(secUserId);
      sipStackUsers.setSecUser(secUser);
    } else {

      // Only fields that the JSON flags as dirty are copied. An update request can therefore
      // change name, userId, disabled or login separately.
      if (clientJson.isDirtyField("login")) {
        secUser.setLogin(clientJson.getLogin());
      }

      // A non-null password makes the service prepare fresh digest hashes for the security user.
      // These are stored only after the security user itself is saved.
      if (clientJson.getPassword() != null) {
        String realm = sipIntermediateService.findRealm(serverId);
        EncryptUtils.getDigestHash(clientJson.getLogin(), realm, clientJson.getPassword());
        userHashes = sipIntermediateService.prepareHashes(clientJson.getPassword(), secUser);
      }
      secUsersDao.saveSecUser(secUser);

      if (userHashes != null && !userHashes.isEmpty()) {
        userHashes.forEach(userManageDao::saveDigestHash);
      }
    }

    // update CCT station and user
    CctStations cctStation = sipStackUsers.getCctStation();
    // A client without a station leaves the CCT user and station unchanged. Only the stack user
    // fields below are updated.
    if (cctStation != null) {
      Integer cctUserId = cctStation.getUserid();
      CctUsers cctUser = cctUserDao.loadById(cctUserId);

      if (clientJson.isDirtyField("name")) {
        cctUser.setName(clientJson.getName());
        cctStation.setName(clientJson.getName());
      }

      // The user ID is kept in three places: the CCT user's internal number, the station's contact
      // info and, below, the stack user's userinfo.
      if (clientJson.isDirtyField("userId")) {
        cctUser.setInternalnumber(clientJson.getUserId());
        cctStation.setContactPinfo(clientJson.getUserId());
      }

      cctUserDao.saveCctUser(cctUser);
      cctStationDao.saveCctStation(cctStation);
    }

    if (clientJson.isDirtyField("userId")) {
      sipStackUsers.setUserinfo(clientJson.getUserId());
    }

    if (clientJson.isDirtyField("name")) {
      sipStackUsers.setDescr(clientJson.getName());
    }

    if (clientJson.isDirtyField("disabled")) {
      sipStackUsers.setDisabled(clientJson.isDisabled());
    }

    // When the login or password changes, the edits above are not saved with save. The client is
    // deleted and then built again by createClient, which creates new records, so the client's ID
    // changes. The new ID is not returned to the caller.
    if (clientJson.isDirtyField("login") || clientJson.isDirtyField("password")) {

      deleteClient(serverId, clientId);
      // Takes disabled from the entity, which already reflects a dirty disabled value, so a
      // request that omits it keeps the current state on the recreated client.
      clientJson.setDisabled(sipStackUsers.isDisabled());
      createClient(serverId, clientJson);

    } else {
      sipStackUsersDao.save(sipStackUsers);
      log.info("SIP client updated: {}", sipStackUsers);
    }

  }

  @Transactional
  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public void deleteClient(int serverId, int clientId) {
    // Deletion is delegated entirely, and serverId is passed through unchanged.
    sipIntermediateService.deleteClient(serverId, clientId);
  }

  @Override
  public Map<String, List<String>> listUserIds() {
    // User IDs come from the stack users that loadClients returns. Auth IDs are the logins of
    // security users whose owner type is SIP_STACK_USER.
    List<String> userIds = sipStackUsersDao.loadClients()
        .stream()
        .map(SipStackUsersBase::getUserinfo)
        .toList();
    log.info("SIP stack users info: {}", userIds);

    List<String> authIds = secUsersDao.getSecUsersByOwnerType(
        SecEUserOwnerType.SIP_STACK_USER.getCode()).stream()
        .map(SecUsersBase::getLogin).toList();
    log.info("SIP stack authentication IDs: {}", authIds);

    // Map.of returns an unmodifiable map with exactly the keys "userIds" and "authIds".
    return Map.of("userIds", userIds, "authIds", authIds);
  }

  /**
   * Builds the JSON for one stack user. The name comes from the station, not from descr, and the
   * login comes from the security user. Each is left unset when the linked entity is absent.
   */
  private SipServerClientJson clientToJson(SipStackUsers sipTerminal) {
    SipServerClientJson clientJson = new SipServerClientJson();
    
    try {
      // The registrar loaded here only decides whether to hide the registration. The text shown
      // below comes from the registrar already attached to sipTerminal.
      SipStackRegistrar sipStackRegistrar = sipStackRegistrarDao.loadByUserId(
              sipTerminal.getId());

      // UDP registrations are not shown while UDP is disabled on the server
      if ((sipStackRegistrar.getUriTransport().equals(SipEMsgTransport.UDP.getCode())
              || sipStackRegistrar.getUriTransport().equals(-1))
              && !Boolean.TRUE.equals(sipStackCfgDao.load(sipTerminal.getPort()).getUdpEnable())) {
        // Clearing the registrar on the entity makes the block below skip registeredInfo for this
        // client.
        sipTerminal.setSipStackRegistrar(null);
      }

    } catch (Exception e) {
      // registration info is optional, any failure here is ignored
    }

    if (sipTerminal.getSipStackRegistrar() != null) {
      SipStackRegistrar registrar = sipTerminal.getSipStackRegistrar();

      String hexMacString = registrar.getUaMac() == null ? "" :
          ", MAC(" + registrar.getUaMac() + ")";

      String userAgent = registrar.getUaName() == null ? "" :
          ", " + registrar.getUaName();

      clientJson.setRegisteredInfo(registrar.getUriIpaddr() + userAgent + hexMacString);
    }

    clientJson.setId(sipTerminal.getId());
    clientJson.setUserId(sipTerminal.getUserinfo());
    if (sipTerminal.getSecUser() != null) {
      clientJson.setLogin(sipTerminal.getSecUser().getLogin());
    }
    if (sipTerminal.getCctStation() != null) {
      clientJson.setName(sipTerminal.getCctStation().getName());
    }
    clientJson.setDisabled(sipTerminal.isDisabled());
    
    return clientJson;
  }
}
