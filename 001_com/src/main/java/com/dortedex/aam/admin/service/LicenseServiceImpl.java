/*
 * Manages product licensing for the server: it identifies the machine to license, accepts uploaded
 * license files in three text formats, reports which installed license is in force, and produces
 * and checks signed system descriptions. Uploads are routed by marker substrings to a legacy path,
 * a JSON path or the ALF path, and every accepted file ends up as a FILE source row plus a row
 * holding its raw bytes. The signed description (ADF) is built from live device counts, machine
 * properties and site identifiers, cached in the database, and signed with the system key pair. An
 * ALF is accepted only if the license manager key signed it and it echoes a signature over the
 * latest stored description. Licence state comes from a fixed priority over source type and
 * validity, ranking candidates by seconds left until their end time. Because the class is
 * transactional, an unchecked exception thrown midway through an upload rolls back the rows
 * written before it.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.license.LicenseFile;
import com.dortedex.aam.admin.api.json.license.LicenseFileData;
import com.dortedex.aam.admin.api.json.license.StateJson;
import com.dortedex.aam.admin.api.json.license.SystemDescriptionJson;
import com.dortedex.aam.admin.api.json.license.SystemDescriptionWrapper;
import com.dortedex.aam.admin.api.json.license.SystemPropertyJson;
import com.dortedex.aam.admin.api.json.license.SystemUnitJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.ComputerIdJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.LicenseStateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.DeliveredLicenseJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseWrapperJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;
import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.db.model.sub.LicSerial;
import com.dortedex.aam.admin.db.model.sub.LicSourceFile;
import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;
import com.dortedex.aam.admin.db.model.sub.LicSystemDescription;
import com.dortedex.aam.admin.error.LicenseExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.dortedex.aam.admin.orm.dao.LicSerialDao;
import com.dortedex.aam.admin.orm.dao.LicSourceFileDao;
import com.dortedex.aam.admin.orm.dao.LicSourcesInstalledDao;
import com.dortedex.aam.admin.orm.dao.LicSystemDescriptionDao;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.util.ExecUtil;
import com.dortedex.aam.admin.util.LicenseUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.f4b6a3.uuid.UuidCreator;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.dao.x509.X509MasterPublicKeyDao;
import cz.nn.admin.dao.x509.X509PublicKeysDao;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.X509PublicKeys;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;
import cz.nn.netspeaker.common.gen.enums.LicESourceType;
import cz.nn.netspeaker.common.gen.enums.LicEState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.nnmapper.exception.SaveException;

import java.beans.ConstructorProperties;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"licAxisLicenceStatesDao", "dbItfInstancesDao", "licSerialDao", "licSourcesInstalledDao", "licSourceFileDao", "dbItfActiveInstancesDao", "aamSiteDao", "licSystemDescriptionDao", "aamDevDao", "x509MasterPublicKeyDao", "x509PublicKeysDao"})))
public class LicenseServiceImpl implements LicenseService {

  // Reported as the software name in every license request built by getLicense.
  private static final String SOFTWARE = "Axis Audio Manager Pro";
  // Matches one key=value pair per find. The key is any run of characters without '=', and the
  // value runs to the end of the line because '.' does not cross line breaks.
  private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("([^=]+)=(.*)");

  // The same algorithm signs the ADF, re-signs the description echo and verifies ALF signatures,
  // so signer and verifier must stay in step.
  private static final String SHA_256_WITH_RSA = "SHA256withRSA";
  private static final String JSON_MAPPING_ERROR = "JSON mapping error: ";
  private static final String JSON_PROCESSING_ERROR = "JSON processing error: ";

  // Fallback text for the name and model properties when the systeminfo output has no matching
  // line.
  private static final String AAM_PRO_ON_PREMISES_SERVER = "AAM Pro on premises server";

  private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;

  // Public key of the license manager as RSAKeyValue XML text. processALF reads its first Modulus
  // and Exponent tags to verify ALF signatures.
  @Value("${app.license.publickey}")
  private String licenseManagerPublicKey;

  private final DbItfInstancesDao dbItfInstancesDao;

  private final LicSerialDao licSerialDao;

  private final LicSourcesInstalledDao licSourcesInstalledDao;

  private final LicSourceFileDao licSourceFileDao;

  private final DbItfActiveInstancesDao dbItfActiveInstancesDao;

  private final AamSiteDao aamSiteDao;

  private final LicSystemDescriptionDao licSystemDescriptionDao;

  private final AamDevDao aamDevDao;

  private final X509MasterPublicKeyDao x509MasterPublicKeyDao;

  private final X509PublicKeysDao x509PublicKeysDao;

  /*
   *  A function that builds the license description of the system. It gathers
   *  the system's instance name and the license serial of the active node.
   * 
   *  RETURN VALUE:
   *        - license
   */

  @Override
  public LicenseWrapperJson getLicense() {
    List<DbItfInstances> instances = dbItfInstancesDao.getAll();
    String name = "AAM Server";
    // The first instance row supplies the display name; with no rows the fixed default is kept.
    if (instances.size() > 0) {
      name = instances.get(0).getName();
    }

    // Throws when no serial can be attributed to this node, so no request is ever built without a
    // machine ID.
    LicSerial licSerial = findActualLicSerial();

    LicenseJson licenseJson = new LicenseJson();
    licenseJson.setName(name);
    licenseJson.setSoftware(SOFTWARE);
    // The machine ID is the current serial, whereas getComputerId exposes the oldserial of the
    // same row, so the two can differ.
    licenseJson.setMachineId(licSerial.getSerial());
    LicenseWrapperJson licenseWrapperJson = new LicenseWrapperJson();
    licenseWrapperJson.setContent(licenseJson);

    return licenseWrapperJson;
  }

  /**
   * Finds the actual LicSerial associated with the active instance.
   * 
   * <p>
   * This method retrieves the active instance and corresponding LicSerial if available.
   * If no active instance or LicSerial is found, appropriate exceptions are thrown.
   * </p>
   *
   * @return The LicSerial associated with the active instance.
   * @throws RuntimeException              If there is no active instance to detect.
   * @throws AxisErrorException If no LicSerial is found for the active instance node.
   */
  private LicSerial findActualLicSerial() {
    List<LicSerial> licSerials = licSerialDao.getAll();
    Optional<DbItfActiveInstances> activeInstanceOpt = dbItfActiveInstancesDao.getActiveInstance();
    LicSerial licSerial = null;
    // With no serial rows the method fails with NOT_FOUND before the active instance is looked at.
    if (licSerials.size() > 0) {
      // A single serial is returned even if no active instance is recorded or its node id differs.
      if (licSerials.size() == 1) {
        licSerial = licSerials.get(0);
      } else {
        // With several serials the active node is required; this case throws a plain
        // RuntimeException rather than an AxisErrorException.
        if (activeInstanceOpt.isEmpty()) {
          throw new RuntimeException("Unable to detect active node");
        }
        DbItfActiveInstances dbItfActiveInstance = activeInstanceOpt.get();
        Integer activeNodeId = dbItfActiveInstance.getId();
        // The first serial whose nodeid equals the active instance id wins; if none does, the
        // error carries that id.
        Optional<LicSerial> serialForActiveNodeOpt = licSerials.stream()
                .filter(ser -> ser.getNodeid().equals(activeNodeId)).findFirst();
        if (serialForActiveNodeOpt.isEmpty()) {
          throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                  LicenseExceptionCodes.AXIS_AAM_NO_LICENSE_NODE, HttpStatus.NOT_FOUND.value(), activeNodeId));
        } else {
          licSerial = serialForActiveNodeOpt.get();
        }
      }
    } else {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(LicenseExceptionCodes.AXIS_AAM_NO_LICENSE,
              HttpStatus.NOT_FOUND.value()));
    }
    return licSerial;
  }

  /**
   * Retrieves the computer ID associated with the actual license.
   * <p>
   * This method fetches the computer ID based on the actual license serial ID.
   * </p>
   *
   * @return The computer ID corresponding to the actual license.
   */
  @Override
  public ComputerIdJson getComputerId() {
    LicSerial licSerial = findActualLicSerial();
    ComputerIdJson computerIdJson = new ComputerIdJson();
    // Returns oldserial, not serial, from the row chosen by findActualLicSerial.
    computerIdJson.setComputerId(licSerial.getOldserial());
    return computerIdJson;
  }

  /*
   *  A function to upload a license file to the system. It takes a file content, 
   *  calls upload33 for 3.3 signed licenses or uploadCurrent for JSON licenses, 
   *  and returns the ID of the uploaded license file. If the type of the license 
   *  is unknown, an AxisErrorException would be thrown with the HttpStatus value of 422.
   * 
   *  INPUT PARAMS
   *        - a license file content to upload
   *  RETURN VALUE:
   *        - an ID of the uploaded license file
   */

  @Override
  @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
  public int upload(String text) throws NotActiveException {
    // The format is detected by substring, checked in order: a legacy signed file is recognised
    // first even if it also contains a machineId key, and text matching neither marker is rejected
    // with 422. A SaveException retry re-runs the whole detection and store.
    if (text.contains("<NsLicenseSignature>")) {
      return upload33(text);
    }
    if (text.contains("\"machineId\"")) {
      return uploadCurrent(text);
    }

    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
            LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value()));
  }

  // Legacy signed files are stored verbatim as a FILE source, and the id of the new source row is
  // returned, as in uploadCurrent.
  private int upload33(String text) {
    // Parse attribute names and values of the license
    getKeyValues(text);
    // Store license file in database
    LicSourcesInstalled licSourcesInstalled = storeLicFile(text);
    return licSourcesInstalled.getId();
  }

  // Accepts only a delivered JSON license that parses, has content and reports an active status;
  // each failure stops before anything is stored.
  private int uploadCurrent(String text) throws NotActiveException {
    DeliveredLicenseJson deliveredLicenseJson = null;
    try {
      // Any Jackson parse or mapping failure becomes an IllegalArgumentException; the parser's own
      // message is not carried over.
      deliveredLicenseJson = demarshal(text);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Invalid syntax of file");
    }
    if (deliveredLicenseJson.getContent() == null) {
      throw new IllegalArgumentException("Invalid syntax of file - missing content");
    }
    // if the license is not active then return error
    if (!deliveredLicenseJson.getContent().isLicenseStatus()) {
      // NotActiveException is checked and declared by upload and uploadALF; nothing has been saved
      // at this point.
      throw new NotActiveException();
    }

    // Store license file in database
    LicSourcesInstalled licSourcesInstalled = storeLicFile(text);
    return licSourcesInstalled.getId();
  }

  // Two rows are written. The source row is saved first so that the id read from it afterwards can
  // link the file row.
  private LicSourcesInstalled storeLicFile(String text) {
    LicSourcesInstalled licSourcesInstalled = new LicSourcesInstalled();
    licSourcesInstalled.setType(LicESourceType.FILE.getCode());
    licSourcesInstalledDao.save(licSourcesInstalled);

    LicSourceFile licSourceFile = new LicSourceFile();
    licSourceFile.setSourceid(licSourcesInstalled.getId());
    // Stores the text in the platform default charset; findBestLicenseFile later returns these
    // bytes unchanged.
    licSourceFile.setData(text.getBytes());
    licSourceFileDao.save(licSourceFile);
    return licSourcesInstalled;
  }

  /*
   *  A function that retrieves the current license state based on specific conditions.
   * 
   *  RETURN VALUE
   *        - licence state
   */
  @Override
  public LicenseStateJson getLicenseState() {
    // Priority is valid ONLINE, then valid FILE, then valid TRIAL, then expired TRIAL. Expired
    // ONLINE or FILE sources are never reported here, and the final branch reports zero hours with
    // no status.
    boolean oem = isOem();
    List<LicSourcesInstalled> all = licSourcesInstalledDao.getAll();
    // DEFAULT sources are dropped before choosing, so a system holding only DEFAULT sources
    // reports null rather than a state.
    all = all.stream().filter(lsi -> lsi.getTypeEnum() != LicESourceType.DEFAULT).collect(Collectors.toList());
    if (all.size() == 0) {
      return null;
    }
    LicenseStateJson licenseStateJson = new LicenseStateJson();
    Optional<LicSourcesInstalled> onlineOpt = findBestLicense(all, LicESourceType.ONLINE);
    if (onlineOpt.isPresent()) {
      LicSourcesInstalled licSourcesInstalled = onlineOpt.get();
      licenseStateJson.setStateType(LicESourceType.ONLINE);
      // Hours are whole hours truncated toward zero: 7,199 seconds left gives 1.
      licenseStateJson.setRemainingHours(getRemainingSeconds(licSourcesInstalled.getValidto()) / 3600);
      licenseStateJson.setValidTo(licSourcesInstalled.getValidto());
      licenseStateJson.setStateStatus(licSourcesInstalled.getStateEnum());
      licenseStateJson.setOem(oem);
      return licenseStateJson;
    }
    Optional<LicSourcesInstalled> fileOpt = findBestLicense(all, LicESourceType.FILE);
    if (fileOpt.isPresent()) {
      LicSourcesInstalled licSourcesInstalled = fileOpt.get();
      licenseStateJson.setStateType(LicESourceType.FILE);
      licenseStateJson.setRemainingHours(getRemainingSeconds(licSourcesInstalled.getValidto()) / 3600);
      licenseStateJson.setValidTo(licSourcesInstalled.getValidto());
      licenseStateJson.setStateStatus(licSourcesInstalled.getStateEnum());
      licenseStateJson.setOem(oem);
      return licenseStateJson;
    }
    Optional<LicSourcesInstalled> trialOpt = findBestLicense(all, LicESourceType.TRIAL);
    if (trialOpt.isPresent()) {
      LicSourcesInstalled licSourcesInstalled = trialOpt.get();
      licenseStateJson.setStateType(LicESourceType.TRIAL);
      licenseStateJson.setRemainingHours(getRemainingSeconds(licSourcesInstalled.getValidto()) / 3600);
      licenseStateJson.setValidTo(licSourcesInstalled.getValidto());
      licenseStateJson.setStateStatus(licSourcesInstalled.getStateEnum());
      licenseStateJson.setOem(oem);
      return licenseStateJson;
    }
    Optional<LicSourcesInstalled> expOpt = findBestExpiredLicense(all, LicESourceType.TRIAL);
    if (expOpt.isPresent()) {
      LicSourcesInstalled licSourcesInstalled = expOpt.get();
      licenseStateJson.setStateType(LicESourceType.TRIAL);
      // An expired trial usually has a negative remainder; -3,601 seconds gives -1 hour, since
      // integer division truncates toward zero.
      licenseStateJson.setRemainingHours(getRemainingSeconds(licSourcesInstalled.getValidto()) / 3600);
      licenseStateJson.setValidTo(licSourcesInstalled.getValidto());
      licenseStateJson.setStateStatus(licSourcesInstalled.getStateEnum());
      licenseStateJson.setOem(oem);      
      return licenseStateJson;
    } else {
      licenseStateJson.setRemainingHours(0);
      // With no usable source of any kind, the end time is reported as the local now, the status
      // is null and stateType stays unset.
      licenseStateJson.setValidTo(LocalDateTime.now());
      licenseStateJson.setStateStatus(null);
      licenseStateJson.setOem(oem);   
      return licenseStateJson;
    }
  }

  // Uses the same ranking as getLicenseState, extended with expired ONLINE and expired FILE before
  // expired TRIAL. A row is returned whenever any ONLINE, FILE or TRIAL source is VALID with time
  // left or EXPIRED; rows in other states are never chosen.
  private LicSourcesInstalled findBestLicense() {
    List<LicSourcesInstalled> all = licSourcesInstalledDao.getAll();
    all = all.stream().filter(lsi -> lsi.getTypeEnum() != LicESourceType.DEFAULT).collect(Collectors.toList());
    if (all.size() == 0) {
      return null;
    }
    Optional<LicSourcesInstalled> onlineOpt = findBestLicense(all, LicESourceType.ONLINE);
    if (onlineOpt.isPresent()) {
      return onlineOpt.get();
    }
    Optional<LicSourcesInstalled> fileOpt = findBestLicense(all, LicESourceType.FILE);
    if (fileOpt.isPresent()) {
      return fileOpt.get();
    }
    Optional<LicSourcesInstalled> trialOpt = findBestLicense(all, LicESourceType.TRIAL);
    if (trialOpt.isPresent()) {
      return trialOpt.get();
    }
    Optional<LicSourcesInstalled> expOnlineOpt = findBestExpiredLicense(all, LicESourceType.ONLINE);
    if (expOnlineOpt.isPresent()) {
      return expOnlineOpt.get();
    }
    Optional<LicSourcesInstalled> expFileOpt = findBestExpiredLicense(all, LicESourceType.FILE);
    if (expFileOpt.isPresent()) {
      return expFileOpt.get();
    }
    Optional<LicSourcesInstalled> expTrialOpt = findBestExpiredLicense(all, LicESourceType.TRIAL);
    if (expTrialOpt.isPresent()) {
      return expTrialOpt.get();
    }
    return null;
  }

  @Override
  public byte[] findBestLicenseFile() {
    LicSourcesInstalled bestLicSourceInstalled = findBestLicense();
    // Raw bytes are returned only when the winning source is a FILE. If a valid ONLINE or TRIAL
    // source outranks it, or its file row is missing, null is returned even though files exist.
    if (bestLicSourceInstalled != null) {
      if (bestLicSourceInstalled.getTypeEnum() == LicESourceType.FILE) {
        Optional<LicSourceFile> licSourceFile = licSourceFileDao.findBySourceId(bestLicSourceInstalled.getId());
        if (licSourceFile.isPresent()) {
          return licSourceFile.get().getData();
        }
      }
    }

    return null;
  }

  /*
   *  A function that generates the signed system description (ADF). 
   *  The description JSON is followed by its signature made with 
   *  the private key of the system.
   * 
   *  RETURN VALUE
   *        - the signed system description
   */

  @Override
  public String getADF() {
    try {
      // getSystemDescription may write a new description row as a side effect. The wrapper is
      // serialized once and the signature covers exactly that string, so the output is that JSON,
      // CRLF, then the Base64 signature. Any failure, checked or not, is logged and rethrown as
      // ADF_GENERATION with status 500.
      SystemDescriptionJson systemDescriptionJson = getSystemDescription();
      SystemDescriptionWrapper systemDescriptionWrapper = new SystemDescriptionWrapper();
      // Version 1 and the key XML must stay identical to transformDesctriptionFromDb, which
      // rebuilds this wrapper to check an ALF's verification field.
      systemDescriptionWrapper.setVersion(1);
      systemDescriptionWrapper.setDescription(systemDescriptionJson);
      KeyPair keyPair = getKeyPair();
      systemDescriptionWrapper.setPublicKey(publicKeyToXml(keyPair.getPublic()));
      ObjectMapper objectMapper = new ObjectMapper();
      String jsonString = objectMapper.writeValueAsString(systemDescriptionWrapper);
      return generateSignedJson(jsonString, keyPair.getPrivate());
    } catch (Exception e) {
      log.error(LicenseExceptionCodes.AXIS_AAM_ADF_GENERATION.getMessage(), e);
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_ADF_GENERATION, HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getMessage()));
    }
  }

  /*
   *  Uploads an ALF (Axis License File) or a JSON file containing license data. The method processes
   *  the provided text, extracts relevant information, and stores it in the database.
   *  If the provided text contains specific identifiers or signatures, it delegates processing
   *  to additional methods for handling different types of file formats.
   * 
   *  @param text A String containing the content to be uploaded. This could be in various formats
   *              such as JSON or other license file formats.
   * 
   *  @return An integer representing the ID of the uploaded file.
   * 
   *  @throws NotActiveException If the uploaded JSON license is not active.
   */
  @Override
  @Retryable(retryFor = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
  public int uploadALF(String text) throws NotActiveException {
    // Uses the same detection as upload plus a third format: text with a descriptionId key is
    // treated as an ALF. Order matters, since an ALF that also contained machineId would take the
    // JSON path.
    if (text.contains("<NsLicenseSignature>")) {
      return upload33(text);
    }

    if (text.contains("\"machineId\"")) {
      return uploadCurrent(text);
    }

    if (text.contains("\"descriptionId\"")) {
      return processALF(text);
    }

    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
            LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value()));
  }

  /**
   * Processes the provided ALF (Axis License File) text, verifies its integrity and
   * authenticity, and saves it to the database.
   *
   * This method transforms the provided ALF text into a structured format, checks
   * for descriptions in the database, verifies digital signatures, and ensures that
   * all necessary validations and transformations are performed before storing the
   * file in the database.
   *
   * @param text The ALF text to be processed.
   * @return The ID of the stored license file.
   * @throws AxisErrorException if any of the following conditions are met:
   *                             - The description ID is not found in the database.
   *                             - The description is not the latest in the database.
   *                             - The digital signature verification fails.
   *                             - Units do not match the expected values.
   *                             - JSON processing errors occur.
   *                             - Invalid algorithms or keys are used.
   */
  private int processALF(String text) {
    // The checks run in a fixed order: parse, find the referenced description, require it to be
    // the newest, verify the manager signature, compare the echoed description signature, then
    // compare device units with live devices. Any failure throws before the site is updated or
    // older files are deleted.
    LicenseFile licenseFile = transformToLicenseFile(text);
    LicSystemDescription licSystemDescription = licSystemDescriptionDao
            .findByDescriptionId(licenseFile.getFileData().getSystemSummary().getDescriptionId())
            .orElseThrow(() -> new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    LicenseExceptionCodes.AXIS_AAM_LICENSE_DESCRIPTION_NOT_FOUND, HttpStatus.NOT_FOUND.value(),
                    licenseFile.getFileData().getSystemSummary().getDescriptionId())));

    Optional<LicSystemDescription> latestSystemDescription = licSystemDescriptionDao.getLatest();
    // If no description is stored, getLatest is empty and this check is skipped, but the lookup
    // above has already required the referenced description to exist.
    if (latestSystemDescription.isPresent()
            && !latestSystemDescription.get().getDescriptionid().equals(licSystemDescription.getDescriptionid())) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_DESCRIPTION_NOT_LATEST, HttpStatus.BAD_REQUEST.value(),
              latestSystemDescription.get().getDescriptionid(), licSystemDescription.getDescriptionid()));
    }

    try {
      // The key parts are taken from the first Modulus and Exponent tags in the configured XML and
      // decoded as Base64.
      String modulusB64 = extractXmlTagValue(licenseManagerPublicKey, "Modulus");
      String exponentB64 = extractXmlTagValue(licenseManagerPublicKey, "Exponent");
      PublicKey publicKey = publicKeyFromXml(modulusB64, exponentB64);
      Signature verifier = Signature.getInstance(SHA_256_WITH_RSA);
      verifier.initVerify(publicKey);
      // The signed bytes are the text before the last line feed, trimmed. For "{...}\r\nSIG" the
      // data is "{...}" without the carriage return, and the signature is "SIG". The data is
      // encoded as UTF-8, matching signJson.
      String jsonString = removeSignature(text);
      String signature = extractSignature(text);
      verifier.update(jsonString.getBytes(StandardCharsets.UTF_8));
      // Text that is not valid Base64 makes decode throw IllegalArgumentException, which none of
      // the catch blocks below handle.
      byte[] signatureBytes = Base64.getDecoder().decode(signature);
      boolean signatureVerified = verifier.verify(signatureBytes);
      if (!signatureVerified) {
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                LicenseExceptionCodes.AXIS_AAM_LICENSE_SIGNATURE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(),
                "Signature verification failed"));
      }

      // The stored description is rebuilt into the same wrapper shape as in getADF and re-signed
      // with the system private key. SHA256withRSA uses deterministic PKCS#1 padding, so the
      // result equals the verification value only if the re-serialized wrapper and the key pair
      // reproduce the input that produced it.
      SystemDescriptionWrapper systemDescriptionWrapper = transformDesctriptionFromDb(licSystemDescription);
      ObjectMapper objectMapper = new ObjectMapper();
      String descriptionJsonStr = objectMapper.writeValueAsString(systemDescriptionWrapper);
      String descriptionSignature = signJson(descriptionJsonStr, getKeyPair().getPrivate());
      if (!descriptionSignature.equals(licenseFile.getFileData().getVerification())) {
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                LicenseExceptionCodes.AXIS_AAM_LICENSE_SIGNATURE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(),
                "Description signature does not match the provided verification"));
      }

      // Units are compared against devices read now, not at description time. Adding or removing a
      // counted device after the ADF was generated therefore makes the ALF fail.
      if (checkUnitsDoesNotMatch(systemDescriptionWrapper.getDescription())) {
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                LicenseExceptionCodes.AXIS_AAM_LICENSE_UNITS_MISMATCH, HttpStatus.UNPROCESSABLE_ENTITY.value()));
      }
      // The ALF's site identifiers overwrite those of the leader site, so later generated
      // descriptions carry the new instanceId and organizationId.
      AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
      if (licenseFile.getFileData().getSystemSummary() != null) {
        aamSite.setInstanceid(licenseFile.getFileData().getSystemSummary().getInstanceId());
        aamSite.setOrganizationid(licenseFile.getFileData().getSystemSummary().getOrganizationId());
      }
      aamSiteDao.saveAamSite(aamSite);
      // Old ALFs are removed before the new file is stored, so the new row is not among those
      // deleted.
      deletePreviousAlfs();
      LicSourcesInstalled licSourcesInstalled = storeLicFile(text);
      return licSourcesInstalled.getId();

    } catch (SignatureException e) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_SIGNATURE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(),
              e.getMessage()));
    } catch (JsonProcessingException e) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_JSON_PROCESSING_ERROR, HttpStatus.UNPROCESSABLE_ENTITY.value(),
              e.getMessage()));
    } catch (NoSuchAlgorithmException e) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID_ALGORYTHM, HttpStatus.INTERNAL_SERVER_ERROR.value(),
              e.getMessage()));
    } catch (InvalidKeyException | InvalidKeySpecException e) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID_KEY, HttpStatus.INTERNAL_SERVER_ERROR.value(),
              e.getMessage()));
    }
  }

  /**
   * Deletes previous ALF (Axis License File) entries from the database.
   * <p>
   * This method retrieves a list of all previously installed ALFs,
   * deletes each ALF by its ID,and then deletes the associated license file.
   * </p>
   */
  private void deletePreviousAlfs() {
    // For each source returned by getAlfs, the source row is deleted and then its file row is
    // found by the same source id. The id comes from the already loaded object, so deleting the
    // source first does not lose it.
    List<LicSourcesInstalled> alfs = licSourcesInstalledDao.getAlfs();
    alfs.forEach(alf -> {
      licSourcesInstalledDao.delete(alf.getId());
      Optional<LicSourceFile> fileInstalled = licSourceFileDao.findBySourceId(alf.getId());
      fileInstalled.ifPresent(licSourceFile -> licSourceFileDao.deleteById(licSourceFile.getId()));
    });
  }

  /**
   * Transforms a system description retrieved from the database into a {@link SystemDescriptionWrapper} object.
   * This method reads the JSON data from the {@link LicSystemDescription} object and combines it
   * with the keys for creating the system description wrapper.
   * 
   * @param licSystemDescription The license system description retrieved from the database.
   * @return a {@link SystemDescriptionWrapper} object that encapsulates the system description data.
   * @throws IllegalArgumentException if there is a JSON mapping or processing error.
   */
  private SystemDescriptionWrapper transformDesctriptionFromDb(LicSystemDescription licSystemDescription) {
    SystemDescriptionJson systemDescriptionJson;
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // The bytes are decoded with the platform default charset, the same charset
      // transformDesctriptionToDb used to encode them.
      String jsonData = new String(licSystemDescription.getJsondata());
      systemDescriptionJson = objectMapper.readValue(jsonData, SystemDescriptionJson.class);
    } catch (JsonMappingException e) {
      throw new IllegalArgumentException(JSON_MAPPING_ERROR + e.getMessage());
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(JSON_PROCESSING_ERROR + e.getMessage());
    }
    KeyPair keyPair = getKeyPair();
    SystemDescriptionWrapper systemDescriptionWrapper = new SystemDescriptionWrapper();
    systemDescriptionWrapper.setVersion(1);
    systemDescriptionWrapper.setDescription(systemDescriptionJson);
    // The public key comes from the current key pair, not from the stored JSON, so a different
    // master key changes the serialized wrapper.
    systemDescriptionWrapper.setPublicKey(publicKeyToXml(keyPair.getPublic()));
    return systemDescriptionWrapper;
  }

  /**
   * Extracts the signature from a string that contains a signature after a newline character.
   * <p>
   * This method searches for the last newline character and extracts the signature that follows it.
   * </p>
   *
   * @param content The string containing the signature.
   * @return The extracted signature.
   * @throws IllegalArgumentException If no newline character is found in the content.
   */
  public static String extractSignature(String content) {
    // Splits at the last line feed and trims, so a signature written after CRLF is recovered:
    // "a\nb\r\nSIG " yields "SIG". Content without any line feed is rejected.
    int lastNewlineIndex = content.lastIndexOf('\n');
    if (lastNewlineIndex == -1) {
      throw new IllegalArgumentException("Signature not found after newline character.");
    }
    return content.substring(lastNewlineIndex + 1).trim();
  }

  /**
   * Removes the signature from a string that contains a signature after a newline character.
   * <p>
   * This method searches for the last newline character and removes the signature that follows it.
   * </p>
   *
   * @param content The string containing the signature.
   * @return The content without the signature.
   * @throws IllegalArgumentException If no newline character is found in the content.
   */
  public static String removeSignature(String content) {
    int lastNewlineIndex = content.lastIndexOf('\n');
    if (lastNewlineIndex == -1) {
      throw new IllegalArgumentException("Signature not found after newline character.");
    }
    // Returns everything before the last line feed, trimmed. For "{x}\r\nSIG" this gives "{x}", so
    // a CRLF separator leaves no trailing carriage return in the signed data.
    return content.substring(0, lastNewlineIndex).trim();
  }

  /**
   * Extracts the value of a specified XML tag from a JSON string.
   * <p>
   * This method locates the specified XML tag within a JSON string and returns the value contained
   * within that tag. The method assumes that the tag and its closing tag are present in the string.
   * </p>
   *
   * @param jsonData The JSON string containing XML tags.
   * @param tagName The name of the XML tag to extract the value from.
   * @return The value contained within the specified XML tag.
   * @throws IllegalArgumentException If the specified tag or its closing tag is not found in the string.
   */
  private static String extractXmlTagValue(String jsonData, String tagName) {
    // Both searches start at the beginning of the string, so the first opening tag is paired with
    // the first closing tag, and the value between them is trimmed.
    String startTag = "<" + tagName + ">";
    String endTag = "</" + tagName + ">";
    int startIndex = jsonData.indexOf(startTag);
    if (startIndex == -1) {
      throw new IllegalArgumentException("Tag " + tagName + " not found in JSON data.");
    }
    startIndex += startTag.length();
    int endIndex = jsonData.indexOf(endTag);
    if (endIndex == -1) {
      throw new IllegalArgumentException("Closing tag " + tagName + " not found in JSON data.");
    }
    return jsonData.substring(startIndex, endIndex).trim();
  }

  /**
   * Creates a PublicKey object from Base64-encoded modulus and exponent values.
   * <p>
   * This method decodes the provided Base64 strings for the modulus and exponent and uses them
   * to construct an RSA public key.
   * </p>
   *
   * @param modulusB64 Base64-encoded modulus of the RSA public key.
   * @param exponentB64 Base64-encoded exponent of the RSA public key.
   * @return The RSA PublicKey object.
   * @throws NoSuchAlgorithmException If the RSA key algorithm is not available.
   * @throws InvalidKeySpecException If the key specification is invalid.
   */
  public static PublicKey publicKeyFromXml(String modulusB64, String exponentB64)
          throws NoSuchAlgorithmException, InvalidKeySpecException {

    // The signum of 1 makes both numbers non-negative even when the first byte has its top bit
    // set, so the leading zero byte that publicKeyToXml can emit is also accepted.
    byte[] modulusBytes = Base64.getDecoder().decode(modulusB64);
    byte[] exponentBytes = Base64.getDecoder().decode(exponentB64);
    BigInteger modulus = new BigInteger(1, modulusBytes);
    BigInteger exponent = new BigInteger(1, exponentBytes);
    RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
    KeyFactory factory = KeyFactory.getInstance("RSA");

    return factory.generatePublic(spec);
  }

  /**
   * Transforms a raw text representation of an ALF (Axis License File) into a {@link LicenseFile} object.
   * <p>
   * This method extracts the signature and JSON data from the provided text, converts the JSON data
   * into a {@link LicenseFileData} object, and returns a {@link LicenseFile} containing both the
   * signature and the license data.
   * </p>
   *
   * @param text The raw text representation of the ALF.
   * @return A {@link LicenseFile} object containing the signature and license data.
   * @throws AxisErrorException If the JSON processing fails.
   */
  private LicenseFile transformToLicenseFile(String text) {
    // The JSON before the signature line is mapped to LicenseFileData. A missing line feed escapes
    // as IllegalArgumentException from the split helpers rather than as the 422 error below.
    String signature = extractSignature(text);
    String jsonString = removeSignature(text);
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      LicenseFileData licenseData = objectMapper.readValue(jsonString, LicenseFileData.class);
      LicenseFile licenseFile = new LicenseFile();
      licenseFile.setSignature(signature);
      licenseFile.setFileData(licenseData);
      return licenseFile;
    } catch (JsonProcessingException e) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID, HttpStatus.UNPROCESSABLE_ENTITY.value(), e.getMessage()));
    }
  }

  /**
   * Retrieves or generates a system description in JSON format.
   * <p>
   * This method attempts to load a previous system description from the database. If the description
   * does not exist, is older than one day or differs from a freshly generated one, a new description
   * is generated and stored.
   * </p>
   *
   * @return A {@link SystemDescriptionJson} object containing the system description details.
   */
  private SystemDescriptionJson getSystemDescription() {
    // A stored description is reused while it still matches live data and is less than a day old;
    // otherwise a new one is written. Regeneration calls generateSystemDescription again, so the
    // saved copy has a fresh time-based descriptionId and timestamp, different from the copy just
    // compared.
    SystemDescriptionJson systemDescriptionJson = loadPreviousSystemDescription();
    SystemDescriptionJson generatedSystemDescription = generateSystemDescription();
    // Conditions are checked left to right, so a null stored description short-circuits before any
    // comparison dereferences it. The description id and timestamp are not compared, because each
    // generation creates new ones.
    if (systemDescriptionJson == null || checkUnitsDoesNotMatch(systemDescriptionJson, generatedSystemDescription)
            || checkPropertiesAndAttributesNotMatch(systemDescriptionJson, generatedSystemDescription)
            || systemDescriptionJson.getUpdatedDate().isBefore(LocalDateTime.now().minusDays(1))) {
      systemDescriptionJson = generateSystemDescription();
      LicSystemDescription licSystemDescription = transformDesctriptionToDb(systemDescriptionJson);
      licSystemDescriptionDao.save(licSystemDescription);
    }

    return systemDescriptionJson;
  }

  /**
   * Checks if the properties and attributes of two system description JSON objects do not match.
   * <p>
   * This method compares various attributes of the provided system descriptions to determine
   * if they are different.
   * </p>
   *
   * @param systemDescriptionJson The first system description JSON object to compare.
   * @param generatedSystemDescription The second system description JSON object to compare.
   * @return true if any compared attributes or properties do not match, false otherwise.
   */
  private boolean checkPropertiesAndAttributesNotMatch(SystemDescriptionJson systemDescriptionJson,
          SystemDescriptionJson generatedSystemDescription) {
    // Compares instanceId, alias, trial state and properties. Units are checked separately, and
    // product, descriptionId and updatedDate are ignored.
    return !compareNullableStrings(systemDescriptionJson.getInstanceId(), generatedSystemDescription.getInstanceId())
    || !compareNullableStrings(systemDescriptionJson.getAlias(), generatedSystemDescription.getAlias())
    || !compareNullableState(systemDescriptionJson.getState(), generatedSystemDescription.getState())
    || !compareProperties(systemDescriptionJson.getProperties(), generatedSystemDescription.getProperties());
  }

  /**
   * Compares two lists of system properties.
   * <p>
   * This method checks if two lists of system properties contain the same elements with matching values.
   * </p>
   *
   * @param properties The first list of system properties to compare.
   * @param properties1 The second list of system properties to compare.
   * @return true if the lists of properties match, false otherwise.
   */
  private boolean compareProperties(List<SystemPropertyJson> properties, List<SystemPropertyJson> properties1) {
    // Null and empty lists are treated alike, so a stored empty list matches a generated null one.
    if ((properties == null || properties.isEmpty()) && (properties1 == null || properties1.isEmpty())) {
      return true;
    }
    if (properties == null || properties.isEmpty() || properties1 == null || properties1.isEmpty()) {
      return false;
    }
    if (properties.size() != properties1.size()) {
      return false;
    }
    for (SystemPropertyJson property : properties) {
      // Each property is paired with the first property in the other list whose value is equal.
      // Values are never null here, because addProperty skips null values.
      SystemPropertyJson found = properties1.stream()
              .filter(p -> p.getValue().equals(property.getValue()))
              .findFirst()
              .orElse(null);
      if (found == null || !compareNullableStrings(property.getValue(), found.getValue())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares two system states for equality, allowing for null values.
   * <p>
   * This method checks if the names and until dates of the two states are equal, considering that
   * either state can be null.
   * </p>
   *
   * @param state The first state to compare.
   * @param state1 The second state to compare.
   * @return true if the states are considered equal, false otherwise.
   */
  private boolean compareNullableState(StateJson state, StateJson state1) {
    // Both null means no trial on either side. A trial on only one side counts as a change and
    // forces regeneration.
    if (state == null && state1 == null) {
      return true;
    }
    if (state == null || state1 == null) {
      return false;
    }
    return compareNullableStrings(state.getName(), state1.getName())
    && compareNullableDate(state.getUntil(), state1.getUntil());
  }

  /**
   * Compares two nullable `LocalDateTime` objects.
   * <p>
   * This method checks if two `LocalDateTime` objects are equal, handling cases where one or both
   * objects may be null.
   * </p>
   *
   * @param until The first `LocalDateTime` object.
   * @param until1 The second `LocalDateTime` object.
   * @return true if both `LocalDateTime` objects are equal or both are null, false otherwise.
   */
  private boolean compareNullableDate(LocalDateTime until, LocalDateTime until1) {
    // LocalDateTime.equals compares every field down to nanoseconds, so the two until dates must
    // be exactly equal.
    if (until == null && until1 == null) {
      return true;
    }
    if (until == null || until1 == null) {
      return false;
    }
    return until.equals(until1);
  }

  /**
   * Compares two nullable strings.
   * <p>
   * This method checks if two strings are equal, handling cases where one or both strings
   * may be null.
   * </p>
   *
   * @param instanceId The first string to compare.
   * @param instanceId1 The second string to compare.
   * @return true if both strings are equal or both are null, false otherwise.
   */
  private boolean compareNullableStrings(String instanceId, String instanceId1) {
    // Gives the same result as Objects.equals: two nulls are equal, and one null against a value
    // is not.
    if (instanceId == null && instanceId1 == null) {
      return true;
    }
    if (instanceId == null || instanceId1 == null) {
      return false;
    }
    return instanceId.equals(instanceId1);
  }

  /**
   * Checks if there is a mismatch between the units of two system descriptions.
   * <p>
   * This method compares the types and amounts of system units between two descriptions. It returns
   * true if there is a difference in the number of units, or if any unit type has different
   * amounts between the two descriptions.
   * </p>
   *
   * @param systemDescriptionJson The first system description containing units.
   * @param generatedSystemDescription The second system description containing units to compare against.
   * @return true if there is a mismatch between the unit lists, false otherwise.
   */
  private boolean checkUnitsDoesNotMatch(SystemDescriptionJson systemDescriptionJson,
          SystemDescriptionJson generatedSystemDescription) {
    // Only the generated description's units are used; its other fields play no part here.
    List<SystemUnitJson> generatedUnits = generatedSystemDescription.getUnits();
    return checkUnitsDoeasNotMatchInternal(systemDescriptionJson, generatedUnits);

  }

  /**
   * Checks if there is a mismatch between a system description and a list of generated units.
   * <p>
   * This method compares the units in the provided system description with the generated units.
   * It returns true if there is a difference in the number of units or if any unit type has different
   * amounts between the system description and the generated units.
   * </p>
   *
   * @param systemDescriptionJson The system description containing units to compare.
   * @param generatedUnits The list of generated units to compare against.
   * @return true if there is a mismatch between the system description and generated units, false otherwise.
   */
  private boolean checkUnitsDoeasNotMatchInternal(SystemDescriptionJson systemDescriptionJson,
          List<SystemUnitJson> generatedUnits) {
    // Compares only when the stored side has units or the live side has none. A stored description
    // without units against a live one with units is a mismatch outright. If stored units are null
    // and live units are empty, totals are 0 and 0 and the loop never runs, so the result is a
    // match.
    if ((systemDescriptionJson.getUnits() != null && !systemDescriptionJson.getUnits().isEmpty())
    || generatedUnits.isEmpty()) {
      // Totals are compared first. Example: stored [A 3] against live [A 2, B 1] passes this step
      // with 3 and 3.
      if (countUnits(systemDescriptionJson.getUnits()) != countUnits(generatedUnits)) {
        return true;
      }
      // Each live type needs a stored entry of the same type with the same amount. In the example
      // above no stored B entry exists, so the result is a mismatch.
      for (SystemUnitJson newJson : generatedUnits) {
        SystemUnitJson old = systemDescriptionJson.getUnits().stream()
                .filter(oldJson -> oldJson.getType().equals(newJson.getType()))
                .findFirst()
                .orElse(null);
        if (old == null || old.getAmount() != newJson.getAmount()) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Checks if there is a mismatch between a system description and a newly generated list of units.
   * <p>
   * This method compares the units in the provided system description with the generated units.
   * It returns true if there is a difference in the number of units or if any unit type has different
   * amounts between the system description and the generated units.
   * </p>
   *
   * @param systemDescriptionJson The system description containing units to compare.
   * @return true if there is a mismatch between the system description and generated units, false otherwise.
   */
  private boolean checkUnitsDoesNotMatch(SystemDescriptionJson systemDescriptionJson) {
      // Reads the devices afresh, so the comparison reflects the device table at the moment of the
      // call.
      List<SystemUnitJson> generatedUnits = generateUnits();
      return checkUnitsDoeasNotMatchInternal(systemDescriptionJson, generatedUnits);
  }

  /**
   * Generates a signed JSON string by appending a digital signature to the given JSON string.
   * <p>
   * This method signs the provided JSON string using the given private key and appends the resulting
   * signature to the JSON string.
   * </p>
   *
   * @param jsonString The JSON string to be signed.
   * @param privateKey The private key used for signing the JSON string.
   * @return The JSON string with the appended signature.
   * @throws NoSuchAlgorithmException If the SHA-256withRSA algorithm is not available.
   * @throws SignatureException If an error occurs during signing.
   * @throws InvalidKeyException If the private key is invalid.
   */
  public static String generateSignedJson(String jsonString, PrivateKey privateKey)
          throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
    // Puts CRLF between data and signature; extractSignature and removeSignature split at the line
    // feed and trim, so they recover both parts.
    String signature = signJson(jsonString, privateKey);
    return jsonString + "\r\n" +  signature;
  }

  /**
   * Signs the given JSON string using the provided private key and generates a digital signature.
   * <p>
   * This method uses the SHA-256withRSA algorithm to sign the provided JSON string and returns the
   * signature encoded as a Base64 string.
   * </p>
   *
   * @param jsonString The JSON string to be signed.
   * @param privateKey The private key used for signing the JSON string.
   * @return The digital signature encoded as a Base64 string.
   * @throws NoSuchAlgorithmException If the SHA-256withRSA algorithm is not available.
   * @throws InvalidKeyException If the private key is invalid.
   * @throws SignatureException If an error occurs during signing.
   */
  private static String signJson(String jsonString, PrivateKey privateKey) throws
      NoSuchAlgorithmException, InvalidKeyException, SignatureException {
      // Signs the UTF-8 bytes; verification must use the same encoding, or non-ASCII text such as
      // an alias would not match.
      Signature signature = Signature.getInstance(SHA_256_WITH_RSA);
      signature.initSign(privateKey);
      signature.update(jsonString.getBytes(StandardCharsets.UTF_8));
      byte[] digitalSignature = signature.sign();
      return Base64.getEncoder().encodeToString(digitalSignature);
  }

  /**
   * Converts an RSA public key into an XML format.
   * <p>
   * This method extracts the modulus and exponent from an RSA public key and formats them into
   * an XML structure. The modulus and exponent are Base64-encoded and included in the XML string.
   * </p>
   *
   * @param publicKey The RSA public key to be converted.
   * @return A string containing the RSA public key in XML format.
   * @throws IllegalArgumentException If the provided key is not an RSA public key.
   */
  private static String publicKeyToXml(PublicKey publicKey) {
      // toByteArray gives two's-complement bytes, so a modulus whose top bit is set gains a
      // leading zero byte before Base64 encoding.
      if (publicKey instanceof RSAPublicKey) {
          RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
          BigInteger modulus = rsaPublicKey.getModulus();
          BigInteger exponent = rsaPublicKey.getPublicExponent();
          String modulusBase64 = Base64.getEncoder().encodeToString(modulus.toByteArray());
          String exponentBase64 = Base64.getEncoder().encodeToString(exponent.toByteArray());
          return "<RSAKeyValue><Modulus>" + modulusBase64 + "</Modulus><Exponent>"
            + exponentBase64 + "</Exponent></RSAKeyValue>";
      } else {
          throw new IllegalArgumentException("The key must be an RSA public key.");
      }
  }

  // PKCS#1 DER bytes of the system private key, paired with the master public key in getKeyPair.
  // getKeyPair clones the array, so the shared static copy is never handed out.
  private static final byte[] PRIVATE_KEY = {/* DER-encoded PKCS#1 RSA private key */};

  /**
   * Builds the key pair of the system from the master public key stored
   * in the database and the embedded private key.
   * 
   * @return KeyPair 
   *         A KeyPair containing the public and private keys of the system.
   */
  private KeyPair getKeyPair() {
    // Master key row 1 names the key id whose X.509 public key bytes are loaded. Every call reads
    // both rows again; nothing is cached.
    Integer keyId = x509MasterPublicKeyDao.get(1).getKeyid();
    X509PublicKeys publicKey = x509PublicKeysDao.get(keyId);
    byte[] publicKeyBytes = publicKey.getData();
    byte[] privateKeyBytes = PRIVATE_KEY.clone();
    return transformKeyPairFromBytes(privateKeyBytes, publicKeyBytes);
  }

  private LicSystemDescription transformDesctriptionToDb(SystemDescriptionJson systemDescriptionJson) {
    LicSystemDescription licSystemDescription = new LicSystemDescription();
    licSystemDescription.setDescriptionid(systemDescriptionJson.getDescriptionId());
    licSystemDescription.setUpdateddate(LocalDateTime.now(ZoneOffset.UTC));
    // devicecount is the summed unit amount: units of 3 and 2 store 5. The timestamp above is UTC,
    // while the JSON keeps its own local updatedDate.
    licSystemDescription.setDevicecount(countUnits(systemDescriptionJson.getUnits()));
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      String jsonData = objectMapper.writeValueAsString(systemDescriptionJson);
      licSystemDescription.setJsondata(jsonData.getBytes());
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(JSON_PROCESSING_ERROR + e.getMessage());
    }
    return licSystemDescription;
  }

  // Sums amounts rather than counting entries, so [A 3, B 2] gives 5; a null list gives 0.
  private int countUnits(List<SystemUnitJson> units) {
    int count = 0;
    if (units != null) {
      for (SystemUnitJson unit : units) {
        count += unit.getAmount();
      }
    }
    return count;
  }

  // Only the newest row is read, through getLatest, and a parse failure becomes an
  // IllegalArgumentException.
  private SystemDescriptionJson loadPreviousSystemDescription() {
    LicSystemDescription licSystemDescription = licSystemDescriptionDao.getLatest().orElse(null);
    if (licSystemDescription == null) {
      return null;
    }
    String jsonData = new String(licSystemDescription.getJsondata());
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      SystemDescriptionJson systemDescriptionJson = objectMapper.readValue(jsonData,
              SystemDescriptionJson.class);
      return systemDescriptionJson;
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(JSON_PROCESSING_ERROR + e.getMessage());
    }
  }

  /**
   * Transforms the provided private and public key bytes into a KeyPair object.
   * The private key is a PKCS#1 RSA key that is wrapped into PKCS#8, and the public key is a X.509 encoded key.
   *
   * @param privateKeyBytes the private key bytes in PKCS#1 format.
   * @param publicKeyBytes the public key bytes in X.509 format.
   * @return the KeyPair containing the PrivateKey and PublicKey.
   * @throws AxisErrorException if the private key cannot be processed.
   * @throws IllegalArgumentException if the public key cannot be generated.
   */
  private static KeyPair transformKeyPairFromBytes(final byte[] privateKeyBytes,
          final byte[] publicKeyBytes) {
    PrivateKey privateKey;
    try {
      // The RSA KeyFactory reads PKCS#8, so the PKCS#1 structure is wrapped in a PrivateKeyInfo
      // with the rsaEncryption algorithm id before decoding.
      ASN1Primitive primitive = ASN1Primitive.fromByteArray(privateKeyBytes);
      RSAPrivateKey rsa = RSAPrivateKey.getInstance(primitive);
      AlgorithmIdentifier algId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
      PrivateKeyInfo privInfo = new PrivateKeyInfo(algId, rsa);
      byte[] pkcs8Bytes = privInfo.getEncoded();
      PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8Bytes);
      KeyFactory kf = KeyFactory.getInstance("RSA");
      privateKey = kf.generatePrivate(spec);
    } catch (final Exception e) {
      // Private key failures are logged and reported as a 500 PRIVATE_KEY_ERROR; public key
      // failures below become an IllegalArgumentException without logging.
      log.error(LicenseExceptionCodes.AXIS_AAM_LICENSE_PRIVATE_KEY_ERROR.getMessage(), e);
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_PRIVATE_KEY_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.value(),
              e.getMessage()));
    }
    PublicKey publicKey;
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
      publicKey = keyFactory.generatePublic(keySpec);
    } catch (Exception e) {
      throw new IllegalArgumentException("Error generating public key: " + e.getMessage());
    }

    return new KeyPair(publicKey, privateKey);
  }

  // Each call creates a new time-based UUID and a local-time updatedDate, so two calls never give
  // equal descriptions, even for the same system. Units, properties and trial state come from live
  // data, and product is fixed.
  private SystemDescriptionJson generateSystemDescription() {
    AamSite site = aamSiteDao.getPrivateLeaderSite();
    SystemDescriptionJson systemDescriptionJson = new SystemDescriptionJson();
    systemDescriptionJson.setAlias(getComputerName());
    systemDescriptionJson.setDescriptionId(UuidCreator.getTimeBased().toString());
    systemDescriptionJson.setInstanceId(getInstanceId(site));
    systemDescriptionJson.setProduct("aamp");
    Optional<LicAxisLicenceStates> licAxisLicenceStates = licAxisLicenceStatesDao.getCurrent();
    systemDescriptionJson.setState(toSystemDescription(licAxisLicenceStates));
    systemDescriptionJson.setUnits(generateUnits());
    systemDescriptionJson.setProperties(generateProperties(site, licAxisLicenceStates));
    systemDescriptionJson.setUpdatedDate(LocalDateTime.now());
    return systemDescriptionJson;
  }

  // Tries three LicenseUtil lookups in order and takes the first non-null result. If all fail, the
  // alias becomes the literal failure text, which is then compared and stored like a real name.
  private String getComputerName() {
    // get computer name
    String powershellName = LicenseUtil.getComputerNamePowershell();
    if (powershellName != null) {
      return powershellName;
    }
    String wmicName = LicenseUtil.getComputerNameWmic();
    if (wmicName != null) {
      return wmicName;
    }
    String powershellLegacyName = LicenseUtil.getComputerNamePowershellLegacy();
    if (powershellLegacyName != null) {
      return powershellLegacyName;
    }
    log.error("error getting computer name, returning failure");
    return "failed to generate";
  }

  private List<SystemUnitJson> generateUnits() {
    return transformToUnits(aamDevDao.getDevices());
  }

  // Counts devices per type, skipping leaders and SIP_MIC devices; a null leader flag counts as
  // not a leader. The EnumMap keeps enum declaration order, so the list order is stable. Example:
  // two non-leader devices of type A and one leader of type A give one unit A with amount 2.
  private List<SystemUnitJson> transformToUnits(List<AamDev> devices) {
    EnumMap<NetspkEAamDevType, SystemUnitJson> units = new EnumMap<>(NetspkEAamDevType.class);
    for (AamDev device : devices) {
      if (device.getLeader() == null || device.getLeader() == false) {
        if (!device.getTypeEnum().equals(NetspkEAamDevType.SIP_MIC)) {
          NetspkEAamDevType type = device.getTypeEnum();
          SystemUnitJson unit = units.get(type);
          if (unit == null) {
            unit = new SystemUnitJson();
            unit.setType(type.getTn());
            unit.setAmount(1);
            unit.setProperties(new ArrayList<>());
            units.put(type, unit);
          } else {
            unit.setAmount(unit.getAmount() + 1);
          }
        }
      }
    }
    return new ArrayList<>(units.values());
  }

  private List<SystemPropertyJson> generateProperties(AamSite site,
          Optional<LicAxisLicenceStates> licAxisLicenceStatesOptional) {
    List<SystemPropertyJson> properties = new ArrayList<>();
    // name and model are added only when an OEM string was obtained; without one the list starts
    // with serial. Within the OEM string, 9[...] supplies the name and 12[...] a Base64 model, and
    // each falls back to systeminfo lines.
    String oemstring = getOemString();
    if (oemstring != null) {
      // Each pattern captures the text up to the first closing bracket: in "9[ Box ]" the group is
      // " Box ", which is trimmed to "Box".
      Pattern pattern9 = Pattern.compile("9\\[([^]]+)]");
      Pattern pattern12 = Pattern.compile("12\\[([^]]+)]");
      Matcher matcher9 = pattern9.matcher(oemstring);
      Matcher matcher12 = pattern12.matcher(oemstring);

      // systeminfo runs at most once here. Its output is kept when the name needs it and is handed
      // to sytemInfoModel, which runs the command only if the output is still null.
      String systemInfo = null;
      if (matcher9.find()) {
        addProperty(properties, "name", matcher9.group(1).trim());
      } else {
        systemInfo = ExecUtil.executeNoFail(true, "systeminfo");

        addProperty(properties, "name", extractFromMultiline(systemInfo, "BIOS Version",
                AAM_PRO_ON_PREMISES_SERVER));
      }

      if (matcher12.find()) {
        try {
          String b64 = matcher12.group(1);
          byte[] decodedBytes = Base64.getDecoder().decode(b64);
          // The decoded bytes are turned into text with the platform default charset.
          addProperty(properties, "model", new String(decodedBytes).trim());
        } catch (IllegalArgumentException e) {
          log.info("Error decoding base64 for model from OEM string: " + e.getMessage(), e);
          sytemInfoModel(systemInfo, properties);
        }
      } else {
        sytemInfoModel(systemInfo, properties);
      }
    }

    // serial and systemId are added next, and organizationId comes from the site; addProperty
    // skips any that is null.
    String serialBios = getBiosSerial();
    addProperty(properties, "serial", serialBios);

    String systemId = getSystemId();
    addProperty(properties, "systemId", systemId);

    addProperty(properties, "organizationId", getOrganizationId(site));

    // A legacy state with a legacy id uses the licenceid of that source row. Otherwise an OEM
    // state reuses systemId, and any other state adds no legacyLicenseId.
    if (licAxisLicenceStatesOptional.isPresent() && Boolean.TRUE.equals(licAxisLicenceStatesOptional.get().getLegacy()) && licAxisLicenceStatesOptional.get().getLegacyid() != null) {
      LicSourcesInstalled licSourcesInstalled = licSourcesInstalledDao.load(licAxisLicenceStatesOptional.get().getLegacyid());
      addProperty(properties, "legacyLicenseId", licSourcesInstalled.getLicenceid());
    } else {
      if (licAxisLicenceStatesOptional.isPresent() && Boolean.TRUE.equals(licAxisLicenceStatesOptional.get().getOem())) {
        addProperty(properties, "legacyLicenseId", systemId);
      }
    }
    return properties;
  }

  // Reuses systeminfo output when the caller already ran the command, and otherwise runs it now.
  // The model comes from the "System Model" line or the fixed fallback text.
  private void sytemInfoModel(String systemInfo, List<SystemPropertyJson> properties) {
    if (systemInfo == null) {
      systemInfo = ExecUtil.executeNoFail(true, "systeminfo");
    }
    addProperty(properties, "model", extractFromMultiline(systemInfo, "System Model",
            AAM_PRO_ON_PREMISES_SERVER));
  }

  // Tries PowerShell first, then WMIC. The failure text is returned instead of null, so a serial
  // property is always present.
  private String getBiosSerial() {
    // get BIOS serial
    String biosSerialPowershell = LicenseUtil.getBiosSerialPowershell();
    if (biosSerialPowershell != null) {
      return biosSerialPowershell;
    }
    String biosSerialWmic = LicenseUtil.getBiosSerialWmic();
    if (biosSerialWmic != null) {
      return biosSerialWmic;
    }
    log.error("error getting bios serial, returning failed to generate");
    return "failed to generate";
  }

  // Unlike the other lookups, this returns null on failure, which makes generateProperties omit
  // name and model.
  private String getOemString() {
    // get OEM string
    String powershellOem = LicenseUtil.getOemStringPowershell();
    if (powershellOem != null) {
      return powershellOem;
    }
    String wmicOem = LicenseUtil.getOemStringWmic();
    if (wmicOem != null) {
      return wmicOem;
    }
    log.error("error getting oem string, returning null");
    return null;
  }

  // Null text or a null label yields null, not the default, and addProperty then skips the
  // property. Otherwise the first line beginning with "label:" at its very start wins: "System
  // Model:   X1" gives "X1". When no line matches, defaultValue is returned.
  public static String extractFromMultiline(String multiline, String label, String defaultValue) {
    if (multiline == null || label == null) {
      return null;
    }
    String prefix = label + ":";
    try (BufferedReader reader = new BufferedReader(new StringReader(multiline))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.startsWith(prefix)) {
          return line.substring(prefix.length()).trim();
        }
      }
    } catch (IOException e) {
      log.info("Error reading multiline string for label '" + label + "': " + e.getMessage(), e);
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
              LicenseExceptionCodes.AXIS_AAM_LICENSE_MULTILINE_READ_ERROR, HttpStatus.INTERNAL_SERVER_ERROR.value(),
              e.getMessage()));
    }
    return defaultValue;
  }

  // Drops null keys or values, so the property list never holds a null value and compareProperties
  // can call equals on every value.
  private void addProperty(List<SystemPropertyJson> properties, String key, String value) {
    if (key == null || value == null) {
      return;
    }
    SystemPropertyJson property = new SystemPropertyJson();
    property.setKey(key);
    property.setValue(value);
    properties.add(property);
  }

  // Takes the first serial row regardless of node, unlike findActualLicSerial. With no rows it
  // fails with 404 NO_SERIAL, which aborts description generation.
  private String getSystemId() {
    return licSerialDao.getAll().stream().findFirst()
            .orElseThrow(() -> new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    LicenseExceptionCodes.AXIS_AAM_NO_SERIAL, HttpStatus.NOT_FOUND.value())))
            .getSerial();
  }

  private String getOrganizationId(AamSite site) {
    return site.getOrganizationid();
  }

  private String getInstanceId(AamSite site) {
    return site.getInstanceid();
  }

  // Only a TRIAL status yields a state, named trial, with its expiry. Any other status, or none,
  // gives null, which compareNullableState treats as no trial.
  private StateJson toSystemDescription(Optional<LicAxisLicenceStates> licenseState) {
    LicenseStatusJson licenseStatusJson = LicenseUtil.transformToJson(licenseState);
    if (licenseStatusJson != null && licenseStatusJson.getStatus() == LicEAxisStatus.TRIAL) {
      StateJson stateJson = new StateJson();
      stateJson.setName("trial");
      stateJson.setUntil(licenseStatusJson.getExpiry());
      return stateJson;
    }
    return null;
  }

  // The bar starts at zero, so a VALID source whose end time is now or already past is never
  // chosen. Among the rest the largest remaining time wins, and ties keep the earlier row:
  // remainders of 100 and 5,000 seconds pick the 5,000 one.
  private Optional<LicSourcesInstalled> findBestLicense(List<LicSourcesInstalled> licenses, LicESourceType type) {
    int seconds = 0;
    LicSourcesInstalled bestLicense = null;
    for (LicSourcesInstalled licSourcesInstalled : licenses) {
      if (licSourcesInstalled.getTypeEnum().equals(type)
              && licSourcesInstalled.getStateEnum().equals(LicEState.VALID)) {
        int remainingSeconds = getRemainingSeconds(licSourcesInstalled.getValidto());
        if (remainingSeconds > seconds) {
          seconds = remainingSeconds;
          bestLicense = licSourcesInstalled;
        }
      }
    }
    return Optional.ofNullable(bestLicense);
  }

  // Starting at Integer.MIN_VALUE lets any EXPIRED source qualify. The largest remainder wins,
  // which is the source that ended most recently: -60 beats -86,400.
  private Optional<LicSourcesInstalled> findBestExpiredLicense(List<LicSourcesInstalled> licenses, LicESourceType type) {
    int seconds = Integer.MIN_VALUE;
    LicSourcesInstalled bestLicense = null;
    for (LicSourcesInstalled licSourcesInstalled : licenses) {
      if (licSourcesInstalled.getTypeEnum().equals(type)
              && licSourcesInstalled.getStateEnum().equals(LicEState.EXPIRED)) {
        int remainingSeconds = getRemainingSeconds(licSourcesInstalled.getValidto());
        if (remainingSeconds > seconds) {
          seconds = remainingSeconds;
          bestLicense = licSourcesInstalled;
        }
      }
    }
    return Optional.ofNullable(bestLicense);
  }

  // Reads the flag from the first serial row only, and is false when there are no rows.
  private boolean isOem() {
    List<LicSerial> licSerials = licSerialDao.getAll();
    boolean oem =false;
    if (licSerials.size() > 0) {
      LicSerial licSerial = licSerials.get(0);
      oem = licSerial.getOem();
    }
    return oem;
  }

  // Gives signed seconds from now in UTC to until, treating until as a UTC time; a day ahead gives
  // 86,400 and past times give negative values. The long count is narrowed to int.
  private static int getRemainingSeconds(LocalDateTime until) {
    LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
    Duration diff = Duration.between(now, until);
    return (int) diff.toSeconds();
  }

  // Static; parsing uses a new ObjectMapper with default settings and passes Jackson's exceptions
  // to the caller.
  public static DeliveredLicenseJson demarshal(String text) throws JsonMappingException,
      JsonProcessingException {
    DeliveredLicenseJson deliveredLicenseJson = null;
    ObjectMapper objectMapper = new ObjectMapper();
    deliveredLicenseJson = objectMapper.readValue(text, DeliveredLicenseJson.class);
    return deliveredLicenseJson;
  }

  // Scans repeatedly with find; when a key appears twice, the later value overwrites the earlier
  // one in the map.
  public static Map<String, String> getKeyValues(String text) {
    Map<String, String> map = new HashMap<>();

    Matcher matcher = KEY_VALUE_PATTERN.matcher(text);
    while (matcher.find()) {
      String key = matcher.group(1);
      String value = matcher.group(2);
      map.put(key, value);
    }
    return map;
  }

  @Override
  public LicSourcesInstalled loadLicense(int id) {
    return licSourcesInstalledDao.load(id);
  }
}
