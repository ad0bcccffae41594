/*
 * Serves the admin API for SIP microphones and C6110 devices known to the SIP stack: it lists
 * them, reads one device with up to twelve programmable buttons, applies partial updates to those
 * buttons, and deletes devices or single buttons. Reads go through shortToJson and registrarToJson
 * for list rows and toJson for the detail view, which turns each stored accessory control into a
 * button type from its control type and target source. Writes go through fromJson, which makes
 * sure the device has an accessory and then saves or deletes each button through funcFromJson,
 * creating zone-source bindings and one-file temporary playlist sources on demand.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.RegisteredEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncType;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SourceShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.ZoneShortInfoJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.enums.SipEMsgUserAgentType;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.error.SipMicExceptionCodes;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.SipStackRegistrarDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.FirmwareUtil;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.beans.ConstructorProperties;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-wide transaction: each public method runs in one transaction, so the several saves that
 * fromJson and deleteSipMic issue for one request commit together. The conversion objects below
 * are plain fields, not beans, so they run inside whichever service method calls them.
 */
@Transactional
@Service
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"aamDevDao", "aamDevAccessoryControlDao", "aamDevSourceDao",
  "aamZoneDao", "aamPropSourceDao", "zoneService", "aamPropDao", "aamPlaylistDao", "aamCategoryDao",
  "aamPlaylistItemDao", "aamLibraryItemDao", "aamDevAccessoryDao", "sipStackRegistrarDao", "aamSiteDao",
  "aamTemporaryDao", "dbItfActiveInstancesDao", "aamUserDao"}))
public class SipMicServiceImpl implements SipMicService {
  private static final Logger LOGGER = LoggerFactory.getLogger(SipMicServiceImpl.class);

  private final AamDevDao aamDevDao;
  private final AamDevAccessoryControlDao aamDevAccessoryControlDao;
  private final AamDevSourceDao aamDevSourceDao;
  private final AamZoneDao aamZoneDao;
  private final AamPropSourceDao aamPropSourceDao;
  // Used only when a new zone-source binding is created, to place it in the requested priority
  // group for its source category.
  private final ZoneService zoneService;
  private final AamPropDao aamPropDao;
  private final AamPlaylistDao aamPlaylistDao;
  private final AamCategoryDao aamCategoryDao;
  private final AamPlaylistItemDao aamPlaylistItemDao;
  private final AamLibraryItemDao aamLibraryItemDao;
  private final AamDevAccessoryDao aamDevAccessoryDao;
  private final SipStackRegistrarDao sipStackRegistrarDao;
  private final AamSiteDao aamSiteDao;
  // This DAO and the site, user and active-instance DAOs are handed to AamTemporaryUtil, which
  // tells whether a source is temporary and registers new temporary sources.
  private final AamTemporaryDao aamTemporaryDao;
  private final DbItfActiveInstancesDao dbItfActiveInstancesDao;
  private final AamUserDao aamUserDao;
  // Minimum firmware the device returned by getAamDisDev must report for shortToJson to mark a
  // C6110 row changeable.
  private static final String SUPPORTED_FROM_FW_VERSION = "12.6.66";


  // Builds a list row from a stored device. Status comes from the user-agent type of the registrar
  // reached through the device's SIP stack user: NN_SIP_MIC and C6110 count as registered, any
  // other agent as incompatible, and a missing user or registrar as unregistered. The IP address
  // is filled only when a registrar is present.
  static Function<AamDev, SipMicShortJson> shortToJson = aamDev -> {
    final SipMicShortJson sipMicShortJson = new SipMicShortJson();
    sipMicShortJson.setName(aamDev.getName());
    sipMicShortJson.setMac(aamDev.getStringid());

    if (aamDev.getSipStackUser() != null && aamDev.getSipStackUser().getSipStackRegistrar() != null) {
        if (SipEMsgUserAgentType.NN_SIP_MIC.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
          sipMicShortJson.setStatus(RegisteredEnum.REGISTERED);
          sipMicShortJson.setIsSipMic(true);
        } else if (SipEMsgUserAgentType.C6110.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
          sipMicShortJson.setStatus(RegisteredEnum.REGISTERED);
          // A C6110 row is changeable when no linked device is found or its firmware is compatible
          // with SUPPORTED_FROM_FW_VERSION; this is the only branch that sets the flag from data.
          sipMicShortJson.setIsChangeable(aamDev.getAamDisDev() == null ||  FirmwareUtil.isFirmwareCompatible(aamDev.getAamDisDev().getFwversion(), SUPPORTED_FROM_FW_VERSION));
          sipMicShortJson.setIsSipMic(false);
        } else {
          sipMicShortJson.setStatus(RegisteredEnum.INCOMPATIBLE_USER_AGENT);
        }
        sipMicShortJson.setIpAddress(aamDev.getSipStackUser().getSipStackRegistrar().getUriHostname());
    } else {
        sipMicShortJson.setStatus(RegisteredEnum.UNREGISTERED);
    }
    // Flags left unset above default to true, so every non-C6110 row reports isChangeable true and
    // isSipMic is false only for C6110 rows; for example an unregistered device gives isSipMic
    // true and isChangeable true.
    sipMicShortJson.setIsChangeable(sipMicShortJson.getIsChangeable() == null ? true : sipMicShortJson.getIsChangeable());
    sipMicShortJson.setIsSipMic(sipMicShortJson.getIsSipMic() == null ? true : sipMicShortJson.getIsSipMic());

    return sipMicShortJson;
  };

  // Builds a row for a registrar entry that has no stored device. A validto date in year 1601 is
  // shown as unregistered, any other year as registered. These rows are never changeable and never
  // flagged as SIP mics, and they carry the registrar's IP address rather than its hostname.
  static Function<SipStackRegistrar, SipMicShortJson> registrarToJson = registrar -> {
      final SipMicShortJson sipMicShortJson = new SipMicShortJson();
      if (registrar.getValidto().getYear() == 1601) {
          sipMicShortJson.setStatus(RegisteredEnum.UNREGISTERED);
        } else {
        sipMicShortJson.setStatus(RegisteredEnum.REGISTERED);
      }
      sipMicShortJson.setIpAddress(registrar.getUriIpaddr());
      sipMicShortJson.setName(registrar.getUaName());
      sipMicShortJson.setIsChangeable(false);
      sipMicShortJson.setIsSipMic(false);

      return sipMicShortJson;
  };


  // Fills a detail JSON from a stored device. It is an instance field, unlike the two static
  // functions above, because converting buttons needs the DAOs. Status follows the same rules as
  // shortToJson, but no isChangeable flag is set here.
  BiConsumer<AamDev, SipMicJson> toJson = new BiConsumer<>() {
    @Override
    public void accept(final AamDev aamDev, final SipMicJson sipMicJson) {
      sipMicJson.setName(aamDev.getName());
      sipMicJson.setMac(aamDev.getStringid());

      if (aamDev.getSipStackUser() != null && aamDev.getSipStackUser().getSipStackRegistrar() != null) {
        if (SipEMsgUserAgentType.NN_SIP_MIC.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
          sipMicJson.setStatus(RegisteredEnum.REGISTERED);
        } else if (SipEMsgUserAgentType.C6110.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
          sipMicJson.setStatus(RegisteredEnum.REGISTERED);
          sipMicJson.setIsSipMic(false);
        } else {
          sipMicJson.setStatus(RegisteredEnum.INCOMPATIBLE_USER_AGENT);
        }
        sipMicJson.setIpAddress(aamDev.getSipStackUser().getSipStackRegistrar().getUriHostname());
      } else {
        sipMicJson.setStatus(RegisteredEnum.UNREGISTERED);
      }
      // Only the C6110 branch sets isSipMic to false; every other outcome, including unregistered
      // and incompatible devices, ends up true.
      sipMicJson.setIsSipMic(sipMicJson.getIsSipMic() == null ? true : sipMicJson.getIsSipMic());

      // Buttons are read only from the first accessory, the one fromJson creates when none exists.
      // Controls whose control id lies outside 1 to 12 are ignored, and a control whose conversion
      // returns null leaves that func field null in the response.
      if (!aamDev.getDevAccessories().isEmpty()) {
        final List<AamDevAccessoryControl> accessoryControls = aamDev.getDevAccessories().get(0).getControls();
        for (final AamDevAccessoryControl ctrl : accessoryControls) {
          if (ctrl.getControlid().intValue() == 1) {
            sipMicJson.setFunc1(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 2) {
            sipMicJson.setFunc2(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 3) {
            sipMicJson.setFunc3(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 4) {
            sipMicJson.setFunc4(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 5) {
            sipMicJson.setFunc5(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 6) {
            sipMicJson.setFunc6(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 7) {
            sipMicJson.setFunc7(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 8) {
            sipMicJson.setFunc8(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 9) {
            sipMicJson.setFunc9(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 10) {
            sipMicJson.setFunc10(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 11) {
            sipMicJson.setFunc11(toSipMicFuncJson(ctrl));
          }
          if (ctrl.getControlid().intValue() == 12) {
            sipMicJson.setFunc12(toSipMicFuncJson(ctrl));
          }
        }
      }

    }


    // Maps one stored control to a button description. The control type picks the branch:
    // PAGING_CALL targets a device source directly, PROP_SOURCE_TRIGGER targets a zone-source
    // binding whose source and zone are resolved from it. Any other type throws, so a new control
    // type needs a branch here and in funcFromJson.
    private SipMicFuncJson toSipMicFuncJson(final AamDevAccessoryControl ctrl) {
      final SipMicFuncJson sipMicFuncJson = new SipMicFuncJson();
      sipMicFuncJson.setName(ctrl.getName());
      sipMicFuncJson.setEnabled(ctrl.getEnable());
      final SipMicFuncType type;
      if (ctrl.getType().intValue() == NetspkEAamControlType.PAGING_CALL.getCode()) {
        final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(ctrl.getTargetid());
        // One control type, PAGING_CALL, serves two button types told apart only by the source: a
        // PAGING_2WAY source reads back as TALKBACK, anything else as CALL_TO_ZONE, matching how
        // funcFromJson stores both.
        type = aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY ? SipMicFuncType.TALKBACK : SipMicFuncType.CALL_TO_ZONE;
        sipMicFuncJson.setSourceId(ctrl.getTargetid());
      } else if (ctrl.getType().intValue() == NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()) {
        // A missing target or binding is logged and yields null instead of throwing, so a dangling
        // control shows up as an absent button rather than failing the whole read.
        if (ctrl.getTargetid() == null) {
          LOGGER.error("AamDevAccessoryControl has objectid null. The ctrl has id " + ctrl.getId()
                  + " and is for accessory " + ctrl.getAccessoryid());
          return null;
        }
        final Optional<AamPropSource> propSourceOpt = aamPropSourceDao.findById(ctrl.getTargetid());
        if (propSourceOpt.isEmpty()) {
          LOGGER.error("There is aam dev accessory control " + ctrl.getId() + " objectid "
                  + ctrl.getTargetid() + " for which the aam_prop_source doesn't exist");
          return null;
        }
        final AamPropSource aamPropSource = propSourceOpt.get();
        sipMicFuncJson.setPriority(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
        sipMicFuncJson.setSourceId(aamPropSource.getSourceid());
        // The binding's prop must be a zone because its object id is reported as zoneId; any other
        // prop type is treated as a server error.
        final AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
        if (aamProp.getNetspkEAamPropType() != NetspkEAamPropType.ZONE) {
          throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.AAM_PROP_IS_NOT_ZONE,
                  HttpStatus.INTERNAL_SERVER_ERROR.value(), new Object[0]));
        }
        sipMicFuncJson.setZoneId(aamProp.getObjectid());
        final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(aamPropSource.getSourceid());
        // funcFromJson registers the one-file playlist sources it creates as temporary, so a
        // temporary source here reads back as SINGLE_FILE; any other bound source reads back as
        // PLAY_CLIP.
        if (AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao)) {
          type = SipMicFuncType.SINGLE_FILE;
          // TODO: Optimize it.
          final List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
          // There shall be exactly one file. Otherwise it is a problem TODO: Consider moving to
          // non controller/endpoint code
          if (items != null && !items.isEmpty()) {
            // An empty playlist leaves libraryItem unset; more than one item is rejected with 503
            // carrying the playlist id, since a single-file button shows exactly one file.
            if (items.size() != 1) {
              throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM,
                      503, new Object[]{aamDevSource.getPropid()}));
            }
            final AamLibraryItem aamLibraryItem = aamLibraryItemDao.findById(items.get(0).getFileid());
            final LibraryItemJson libraryItemJson = new LibraryItemJson();
            libraryItemJson.setId(items.get(0).getFileid());
            libraryItemJson.setPath(aamLibraryItem.getPath());
            // The title is the last path element: a path /media/ads/spring.mp3 gives the title
            // spring.mp3.
            libraryItemJson.setTitle(String.valueOf(Paths.get(aamLibraryItem.getPath()).getFileName()));

            libraryItemJson.setLibraryId(aamLibraryItem.getLibraryid());
            libraryItemJson.setArtist(aamLibraryItem.getArtist());
            libraryItemJson.setAlbum(aamLibraryItem.getAlbum());
            // A stored null duration stays null instead of failing in doubleValue.
            libraryItemJson.setDuration(aamLibraryItem.getDuration() == null ? null : aamLibraryItem.getDuration().doubleValue());
            sipMicFuncJson.setLibraryItem(libraryItemJson);
          }
        } else {
          type = SipMicFuncType.PLAY_CLIP;
        }
      } else {
        throw new RuntimeException("Unsupported type " + ctrl.getType());
      }
      sipMicFuncJson.setType(type);
      return sipMicFuncJson;
    }
  };

  // Applies a partial update from JSON to a device. Each of the twelve buttons is handled on its
  // own: a non-null button is saved, a null button marked dirty is deleted, and a button neither
  // present nor dirty is left as stored.
  BiConsumer<SipMicJson, AamDev> fromJson = new BiConsumer<SipMicJson, AamDev>() {
    @Override
    public void accept(final SipMicJson sipMicJson, final AamDev aamDev) {
      // The accessory is saved before accessoryId is read from it below, because every control is
      // stored against that id.
      if (aamDev.getDevAccessories().isEmpty()) {
        final AamDevAccessory aamDevAccessory = new AamDevAccessory();
        aamDevAccessory.setDevid(aamDev.getId());
        // A fresh accessory gets endpoint -1, the SIP_MIC accessory type and an empty zone-bind
        // list, and is added to the device's list so the lookups below see it.
        aamDevAccessory.setEndpointid(-1);
        aamDevAccessory.setType(NetspkEAamAccessoryType.SIP_MIC.getCode());
        aamDevAccessory.setZoneBinds(new ArrayList<>());
        aamDevAccessoryDao.save(aamDevAccessory);
        aamDev.getDevAccessories().add(aamDevAccessory);
      }

      // The name goes to both the device and its first accessory so the two stay the same.
      if (sipMicJson.isDirtyField("name")) {
        aamDev.setName(sipMicJson.getName());
        aamDev.getDevAccessories().get(0).setName(sipMicJson.getName());
      }
      // Every button below is keyed by this accessory id and its number 1 to 12, and looked up in
      // this in-memory control list.
      final int accessoryId = aamDev.getDevAccessories().get(0).getId();
      final List<AamDevAccessoryControl> accessoryControls = aamDev.getDevAccessories().get(0)
              .getControls();
      // For example a request with func1 set and func2 explicitly null saves button 1 and deletes
      // button 2, while buttons 3 to 12 are not touched.
      if (sipMicJson.getFunc1() != null) {
        saveFunction(accessoryId, 1, accessoryControls, sipMicJson.getFunc1());
      } else if (sipMicJson.isDirtyField("func1")) {
        deleteFunctionIfExists(1, accessoryControls);
      }
      if (sipMicJson.getFunc2() != null) {
        saveFunction(accessoryId, 2, accessoryControls, sipMicJson.getFunc2());
      } else if (sipMicJson.isDirtyField("func2")) {
        deleteFunctionIfExists(2, accessoryControls);
      }
      if (sipMicJson.getFunc3() != null) {
        saveFunction(accessoryId, 3, accessoryControls, sipMicJson.getFunc3());
      } else if (sipMicJson.isDirtyField("func3")) {
        deleteFunctionIfExists(3, accessoryControls);
      }
      if (sipMicJson.getFunc4() != null) {
        saveFunction(accessoryId, 4, accessoryControls, sipMicJson.getFunc4());
      } else if (sipMicJson.isDirtyField("func4")) {
        deleteFunctionIfExists(4, accessoryControls);
      }
      if (sipMicJson.getFunc5() != null) {
        saveFunction(accessoryId, 5, accessoryControls, sipMicJson.getFunc5());
      } else if (sipMicJson.isDirtyField("func5")) {
        deleteFunctionIfExists(5, accessoryControls);
      }
      if (sipMicJson.getFunc6() != null) {
        saveFunction(accessoryId, 6, accessoryControls, sipMicJson.getFunc6());
      } else if (sipMicJson.isDirtyField("func6")) {
        deleteFunctionIfExists(6, accessoryControls);
      }
      if (sipMicJson.getFunc7() != null) {
        saveFunction(accessoryId, 7, accessoryControls, sipMicJson.getFunc7());
      } else if (sipMicJson.isDirtyField("func7")) {
        deleteFunctionIfExists(7, accessoryControls);
      }
      if (sipMicJson.getFunc8() != null) {
        saveFunction(accessoryId, 8, accessoryControls, sipMicJson.getFunc8());
      } else if (sipMicJson.isDirtyField("func8")) {
        deleteFunctionIfExists(8, accessoryControls);
      }
      if (sipMicJson.getFunc9() != null) {
        saveFunction(accessoryId, 9, accessoryControls, sipMicJson.getFunc9());
      } else if (sipMicJson.isDirtyField("func9")) {
        deleteFunctionIfExists(9, accessoryControls);
      }
      if (sipMicJson.getFunc10() != null) {
        saveFunction(accessoryId, 10, accessoryControls, sipMicJson.getFunc10());
      } else if (sipMicJson.isDirtyField("func10")) {
        deleteFunctionIfExists(10, accessoryControls);
      }
      if (sipMicJson.getFunc11() != null) {
        saveFunction(accessoryId, 11, accessoryControls, sipMicJson.getFunc11());
      } else if (sipMicJson.isDirtyField("func11")) {
        deleteFunctionIfExists(11, accessoryControls);
      }
      if (sipMicJson.getFunc12() != null) {
        saveFunction(accessoryId, 12, accessoryControls, sipMicJson.getFunc12());
      } else if (sipMicJson.isDirtyField("func12")) {
        deleteFunctionIfExists(12, accessoryControls);
      }
    }

    // Creates or replaces one button. An existing control with the same number keeps its row id,
    // so the update overwrites that row rather than adding a second control for the number.
    private void saveFunction(final int accessoryid, final int functionId,
                              final List<AamDevAccessoryControl> controls, final SipMicFuncJson json) {
      final Optional<AamDevAccessoryControl> adacOpt = controls.stream()
              .filter(adac -> adac.getControlid().intValue() == functionId).findFirst();
      if (adacOpt.isEmpty()) {
        final AamDevAccessoryControl aamDevAccessoryControl = funcFromJson(accessoryid, functionId, json, null);
        aamDevAccessoryControlDao.save(aamDevAccessoryControl);
      } else {
        final AamDevAccessoryControl storedControl = adacOpt.get();
        final AamDevAccessoryControl aamDevAccessoryControl = funcFromJson(accessoryid, functionId, json,
                storedControl);
        aamDevAccessoryControl.setId(storedControl.getId());
        aamDevAccessoryControlDao.save(aamDevAccessoryControl);
        // Extra check for a button that already pointed at a temporary source and is sent as
        // SINGLE_FILE: that source's playlist may hold at most one item, otherwise 503 with the
        // playlist id. It runs after the save and reads the source the previously stored control
        // targeted, not the new target.
        if (storedControl.getType().intValue() == NetspkEAamControlType.PROP_SOURCE_TRIGGER
                .getCode()) {
          final AamPropSource aamPropSource = aamPropSourceDao
                  .findById(storedControl.getTargetid()).orElse(null);
          if (aamPropSource != null) {
            final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(aamPropSource.getSourceid());
            if (AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao)
                    && json.getType() == SipMicFuncType.SINGLE_FILE) {
              // TODO: Optimize it.
              final List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
              // There shall be exactly one file. Otherwise it is a problem TODO: Consider moving to
              // non controller/endpoint code
              if (items != null && !items.isEmpty() && items.size() != 1) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM,
                        503, new Object[]{aamDevSource.getPropid()}));
              }
            }
          }
        }
      }
    }

    // Removes a button from both the in-memory list and storage; the id is read first because the
    // entity leaves the list before the delete by id. A missing button is a no-op, so deleting
    // twice does nothing more.
    private void deleteFunctionIfExists(final int functionId, final List<AamDevAccessoryControl> controls) {
      final Optional<AamDevAccessoryControl> adacOpt = controls.stream()
              .filter(adac -> adac.getControlid().intValue() == functionId).findFirst();
      if (adacOpt.isPresent()) {
        final AamDevAccessoryControl aamDevAccessoryControl = adacOpt.get();
        final Integer adacId = aamDevAccessoryControl.getId();
        controls.remove(aamDevAccessoryControl);
        aamDevAccessoryControlDao.delete(adacId);
      }
    }

    // Builds the control row for one button and validates its target. It starts from the row
    // stored for this accessory and number, or a new entity, then takes name and enabled from the
    // JSON when marked dirty and otherwise from the original control passed in. Each button type
    // sets control type, target type and target id and checks the target; a bad value raises
    // reportInvalidValue naming the field, such as func3.sourceId.
    private AamDevAccessoryControl funcFromJson(final int accessoryid, final int funcId,
                                                final SipMicFuncJson func,
                                                final AamDevAccessoryControl originalAamDevAccessoryControl) {
      // This lookup decides whether the button is an update: a found row carries its id, a new
      // entity has none.
      final AamDevAccessoryControl aamDevAccessoryControl = aamDevAccessoryControlDao
              .loadByAccessoryIdAndControlId(accessoryid, funcId).orElse(new AamDevAccessoryControl());
      // Only a stored row gets an old copy; for a new row this stays null and the clean-up of the
      // old row at the end is skipped.
      AamDevAccessoryControl aamDevAccessoryControlOld = null;
      if (aamDevAccessoryControl.getId() != null) {
        // This may look redundant, but we need to obtain the old one before we do any changes with
        // the new one.
        aamDevAccessoryControlOld = aamDevAccessoryControlDao.loadByAccessoryIdAndControlId(accessoryid, funcId)
              .orElse(new AamDevAccessoryControl());
      }

      if (func.isDirtyField("name")) {
        aamDevAccessoryControl.setName(func.getName());
      } else if (originalAamDevAccessoryControl != null) {
        aamDevAccessoryControl.setName(originalAamDevAccessoryControl.getName());
      }

      // Either JSON name, enabled or isEnabled, counts as setting the flag.
      if (func.isDirtyField("enabled") || func.isDirtyField("isEnabled")) {
        aamDevAccessoryControl.setEnable(func.getEnabled());
      } else if (originalAamDevAccessoryControl != null) {
        aamDevAccessoryControl.setEnable(originalAamDevAccessoryControl.getEnable());
      }
      // type is required for every button, even on a partial update, because it chooses which
      // branch validates the rest.
      Validate.notNull(func.getType(), "func" + funcId + ".type");
      // CALL_TO_ZONE accepts a PAGING or PAGING_2WAY source and targets that source directly.
      if (func.getType() == SipMicFuncType.CALL_TO_ZONE) {
        aamDevAccessoryControl.setType(NetspkEAamControlType.PAGING_CALL.getCode());
        Validate.notNull(func.getSourceId(), "func" + funcId + ".sourceId");
        final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(func.getSourceId());
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PAGING
                && aamDevSource.getTypeEnum() != NetspkEAamSourceType.PAGING_2WAY) {
          throw AxisErrorException.reportInvalidValue("func" + funcId + ".sourceId",
                  "Not a PAGING (voip) source");
        }
        aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.DEV_SOURCE.getCode());
        aamDevAccessoryControl.setTargetid(func.getSourceId());
      } else if (func.getType() == SipMicFuncType.PLAY_CLIP) {
        aamDevAccessoryControl.setType(NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode());
        Validate.notNull(func.getSourceId(), "func" + funcId + ".sourceId");
        Validate.notNull(func.getZoneId(), "func" + funcId + ".zoneId");
        final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(func.getSourceId());
        // Read as: not a playlist, or a playlist whose category is none of ADVERTISEMENT, MUSIC
        // and ANNOUNCEMENT, since && binds tighter than ||. A MUSIC playlist passes; a paging
        // source or a playlist of another category fails.
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST
                || aamDevSource.getAamCategory().getTypeEnum() != NetspkEAamSourceCategory.ADVERTISEMENT
                && aamDevSource.getAamCategory().getTypeEnum() != NetspkEAamSourceCategory.MUSIC
                && aamDevSource.getAamCategory().getTypeEnum() != NetspkEAamSourceCategory.ANNOUNCEMENT) {
          throw AxisErrorException.reportInvalidValue("func" + funcId + ".sourceId", "Not a playlist "
                  + "source or not one of categories ADVERTISEMENT, MUSIC or ANNOUNCEMENT");
        }
        // A clip plays through a content zone, so the button targets the binding of this source to
        // that zone rather than the source itself.
        final AamZone aamZone = aamZoneDao.getAamZone(func.getZoneId());
        if (aamZone.getTypeEnum() != NetspkEAamZoneType.CONTENT) {
          throw AxisErrorException.reportInvalidValue("func" + funcId + ".zoneId", "Not a CONTENT zone");
        }
        Optional<AamPropSource> aamPropSources = aamPropSourceDao.findByZoneAndSource(aamZone.getId(),
                func.getSourceId());
        AamPropSource aamPropSource;
        // An existing binding is reused unchanged, so a priority in the JSON only applies when a
        // binding is created. A new one is stored with the lower boundary of the requested group,
        // LOW when none is given, and saved before zoneService is called because that call needs
        // its id.
        if (aamPropSources.isEmpty()) {
          aamPropSource = new AamPropSource();
          aamPropSource.setSourceid(func.getSourceId());
          // The binding links the source to the zone's prop, which toSipMicFuncJson later resolves
          // back to a zone.
          aamPropSource.setPropid(aamZone.getAamProp().getId());
          final SourcePriorityGroup priorityGroup = func.getPriority() != null ? func.getPriority()
                  : SourcePriorityGroup.LOW;
          aamPropSource.setPriority(priorityGroup.lowerBoundary());
          aamPropSourceDao.saveAamPropSource(aamPropSource);
          zoneService.setPriorityGroup(aamPropSource.getId(), priorityGroup,
                  aamDevSource.getAamCategory().getTypeEnum());
        } else {
          aamPropSource = aamPropSources.get();
        }
        aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.PROP_SOURCE.getCode());
        aamDevAccessoryControl.setTargetid(aamPropSource.getId());
      } else if (func.getType() == SipMicFuncType.SINGLE_FILE) {
        aamDevAccessoryControl.setType(NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode());
        Validate.notNull(func.getLibraryItem(), "func" + funcId + ".libraryItem");
        Validate.notNull(func.getLibraryItem().getId(), "func" + funcId + ".libraryItem.id");
        Validate.notNull(func.getZoneId(), "func" + funcId + ".zoneId");
        final AamZone aamZone = aamZoneDao.getAamZone(func.getZoneId());
        if (aamZone.getTypeEnum() != NetspkEAamZoneType.CONTENT) {
          throw AxisErrorException.reportInvalidValue("func" + funcId + ".zoneId", "Not a CONTENT zone");
        }
        // The library item must exist and its file status must not be PATH_NOT_FOUND; a missing
        // record and a missing file both give the same 404 with the item id.
        try {
          AamLibraryItem libraryItem = aamLibraryItemDao.findById(func.getLibraryItem().getId());
          if (AamResultStatusUtil.getResultStatus(libraryItem.
                  getResult_type(), libraryItem.getResult_id()).equals(AamFsResultStatus.PATH_NOT_FOUND)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_LIBRARY_ITEM_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), new Object[]{func.getLibraryItem().getId()}));
          }
        } catch (NoRecordException ex) {
          throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_LIBRARY_ITEM_NOT_FOUND,
                  HttpStatus.NOT_FOUND.value(), new Object[]{func.getLibraryItem().getId()}));
        }
        // Looks for a temporary source already playing this file in the requested zone: playlists
        // holding the file, their PLAYLIST sources deduplicated by id, only the temporary ones,
        // then their binding to the zone. For example if file 42 is in playlists 5 and 7 and
        // playlist 5 has temporary source 11 bound to zone 3, a button for file 42 in zone 3
        // reuses that binding.
        List<Integer> playlistIds = aamPlaylistItemDao.getPlaylistIdsByFileId(func.getLibraryItem().getId());
        List<List<AamDevSource>> devSourceLists = playlistIds.stream().map(playlistId -> aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playlistId)).toList();
        List<AamDevSource> devSources = flatten(devSourceLists);
        List<Optional<AamPropSource>> propSourcesOpt = devSources.stream().filter(aamDevSource -> AamTemporaryUtil.isTemporarySource(
                aamDevSource,
                aamTemporaryDao)).map(devSource -> aamPropSourceDao.findByZoneAndSource(func.getZoneId(), devSource.getId())).toList();
        List<AamPropSource> propSources = flattenOpt(propSourcesOpt);
        // Nothing to reuse, so a new one-file setup is built: an empty playlist, an ANNOUNCEMENT
        // source named after the item's title, one playlist item at sequence 1, and a zone binding
        // with the requested priority. The playlist and source are saved first because their ids
        // are read by the rows that follow.
        if (propSources.isEmpty()) {
          final AamDevSource aamDevSource = new AamDevSource();
          aamDevSource.setTypeEnum(NetspkEAamSourceType.PLAYLIST);
          final AamPlaylist aamPlaylist = new AamPlaylist();
          aamPlaylistDao.save(aamPlaylist);
          final AamCategory aamCategory = aamCategoryDao.getByType(NetspkEAamSourceCategory.ANNOUNCEMENT.getCode());
          aamDevSource.setAamCategory(aamCategory);
          aamDevSource.setPropid(aamPlaylist.getId());
          aamDevSource.setCategoryid(aamCategory.getId());
          aamDevSource.setName(func.getLibraryItem().getTitle());
          aamDevSourceDao.saveAamDevSource(aamDevSource);
          // Registering the source as temporary is what makes toSipMicFuncJson report it as
          // SINGLE_FILE and lets the reuse lookup above find it next time.
          AamTemporaryUtil.createAamTemporary(NetspkEAamTemporaryType.DEV_SOURCE_REF, aamDevSource.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
          final Integer sourceId = aamDevSource.getId();
          final AamPlaylistItem item = new AamPlaylistItem();
          item.setFileid(func.getLibraryItem().getId());
          item.setPlaylistid(aamPlaylist.getId());
          item.setSequence(1);
          aamPlaylist.setItems(List.of(new AamPlaylistItem()));
          aamPlaylistItemDao.saveItem(item);
          final AamPropSource aamPropSource = new AamPropSource();
          aamPropSource.setSourceid(sourceId);
          final SourcePriorityGroup priorityGroup = func.getPriority() != null ? func.getPriority()
                  : SourcePriorityGroup.LOW;
          aamPropSource.setPriority(priorityGroup.lowerBoundary());
          aamPropSource.setPropid(aamZone.getAamProp().getId());
          aamPropSourceDao.saveAamPropSource(aamPropSource);
          zoneService.setPriorityGroup(aamPropSource.getId(), priorityGroup,
                  aamDevSource.getAamCategory().getTypeEnum());
          aamDevAccessoryControl.setTargetid(aamPropSource.getId());
        } else {
          // When several bindings match, the first in playlist and source order is used.
          aamDevAccessoryControl.setTargetid(propSources.get(0).getId());
        }
        aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.PROP_SOURCE.getCode());

      } else if (func.getType() == SipMicFuncType.TALKBACK) {
        // TALKBACK is stricter than CALL_TO_ZONE: only a PAGING_2WAY source is accepted.
        aamDevAccessoryControl.setType(NetspkEAamControlType.PAGING_CALL.getCode());
        Validate.notNull(func.getSourceId(), "func" + funcId + ".sourceId");
        final AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(func.getSourceId());
        if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PAGING_2WAY) {
          throw AxisErrorException.reportInvalidValue("func" + funcId + ".sourceId",
                  "Not a PAGING_2WAY (voip) source");
        }
        aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.DEV_SOURCE.getCode());
        aamDevAccessoryControl.setTargetid(func.getSourceId());
      } else {
        throw new IllegalArgumentException("Uknown function type " + func.getType());
      }
      // Number and accessory are set after the branches so every button type yields a row keyed
      // the same way.
      aamDevAccessoryControl.setControlid(funcId);
      aamDevAccessoryControl.setAccessoryid(accessoryid);

      // In this case for updated aamDevAccessoryControl the connected AamPropSource(old) must be removed.
      if (aamDevAccessoryControlOld != null && (aamDevAccessoryControlOld.getTargetid().intValue() != aamDevAccessoryControl.getTargetid().intValue()
              || aamDevAccessoryControlOld.getType().intValue() != aamDevAccessoryControl.getType().intValue())) {
        // The stored row is deleted by id only when the target id or the control type changed. For
        // example switching a button from CALL_TO_ZONE on source 4 to TALKBACK on source 9 removes
        // the old row before the caller saves the returned one.
        aamDevAccessoryControlDao.delete(aamDevAccessoryControlOld.getId());
      }
      return aamDevAccessoryControl;
    }
  };

  // Two parts: one row per stored SIP mic device, then one row per C6110 registrar entry not
  // already covered by a stored device, with device rows first in the merged list.
  @Override
  public List<SipMicShortJson> getSipMics() {
    final List<AamDev> sipMicDevices = aamDevDao.getSipMicDevices();
    final List<SipMicShortJson> sipMicShortJsons = sipMicDevices.stream().map(shortToJson).toList();
    final List<SipStackRegistrar> sipStackRegistrars = getSipStackRegistrars(sipMicDevices);
    final List<SipMicShortJson> sipSpellJsons = sipStackRegistrars.stream()
            .map(registrarToJson)
            .toList();
    final List<SipMicShortJson> mergedList = new ArrayList<>();
    mergedList.addAll(sipMicShortJsons);
    mergedList.addAll(sipSpellJsons);
    return mergedList;
  }

  // Keeps only present bindings, in input order.
  private List<AamPropSource> flattenOpt(List<Optional<AamPropSource>> propSourcesOpt) {
      List<AamPropSource> result = new ArrayList<>();
      for (Optional<AamPropSource> propSourceOpt : propSourcesOpt) {
          propSourceOpt.ifPresent(result::add);
      }
      return result;
  }

  // Merges the per-playlist source lists, keeping the first source with each id; lists [11, 12]
  // and [12, 13] give 11, 12, 13.
  private List<AamDevSource> flatten(List<List<AamDevSource>> devSourceLists) {
      List<AamDevSource> result = new ArrayList<>();
      for (List<AamDevSource> devSourceList : devSourceLists) {
          for (AamDevSource aamDevSource : devSourceList) {
              if (!containsId(result, aamDevSource.getId())) {
                  result.add(aamDevSource);
              }
          }
      }
      return result;
  }

  // Ids are compared as int values, so two distinct Integer objects with the same id match.
  private boolean containsId(List<AamDevSource> list, Integer id) {
      for (AamDevSource aamDevSource : list) {
          if (aamDevSource.getId().intValue() == id.intValue()) {
              return true;
          }
      }
      return false;
  }

  // C6110 registrar entries minus the SIP stack users already linked to stored C6110 devices, so
  // one device is not listed twice; if a stored C6110 device has SIP stack user 8, user 8 is
  // excluded. With no such users the plain lookup is used.
  private List<SipStackRegistrar> getSipStackRegistrars(List<AamDev> sipMicDevices) {
      List<Integer> mrSpellDuplicates = getMrSpellSipIds(sipMicDevices);
      if (mrSpellDuplicates == null || mrSpellDuplicates.isEmpty()) {
          return sipStackRegistrarDao.findByUserAgent(NetspkEAamDevType.C6110.getTn());
      } else {
          return sipStackRegistrarDao.findByUserAgentWithExcludes(NetspkEAamDevType.C6110.getTn(), mrSpellDuplicates);
      }
  }

  // Only devices whose type code is C6110 and that have a SIP stack user contribute; the result
  // holds those users' ids.
  private static List<Integer> getMrSpellSipIds(List<AamDev> sipMicDevices) {
      return sipMicDevices.stream()
              .filter(a -> a.getType().equals(NetspkEAamDevType.C6110.getCode()) && a.getSipStackUser() != null)
              .map(a -> a.getSipStackUser().getId())
              .toList();
  }

  // Loads the device by MAC and converts it with toJson, which may query further DAOs for each
  // button.
  @Override
  public SipMicJson getSipMic(final String mac) {
    final AamDev sipMicDevice = aamDevDao.getSipMicDevice(mac);
    final SipMicJson sipMicJson = new SipMicJson();
    toJson.accept(sipMicDevice, sipMicJson);
    return sipMicJson;
  }

  // Retries on SaveException with attempt count and delay from the spring.datasource.retry
  // properties, reporting attempts to the retryLogger listener.
  @Override
  @Retryable(value = {SaveException.class}, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
          backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
  public void updateSipMic(final String mac, final SipMicJson sipMicJson) {
    // fromJson saves the accessory and each control itself; this final save writes the device,
    // including a changed name.
    final AamDev sipMicDevice = aamDevDao.getSipMicDevice(mac);
    fromJson.accept(sipMicJson, sipMicDevice);
    aamDevDao.saveSipMicDevice(sipMicDevice);
  }

  @Override
  @Retryable(value = {SaveException.class}, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
          backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
  public void deleteSipMic(final String mac) {
    // A missing MAC is reported as 404 before anything is deleted.
    Optional<AamDev> deviceOpt = aamDevDao.getDevice(mac);
    if (deviceOpt.isEmpty()) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SipMicExceptionCodes.AXIS_AAM_SIP_MIC_NOT_FOUND,
              404, new Object[]{mac}));
    }
    final AamDev aamDev = deviceOpt.get();
    // Clean-up runs in order: first the zone-source buttons reached through each
    // PROP_SOURCE_TRIGGER control, then all controls of the accessory, then the device itself.
    if (!aamDev.getDevAccessories().isEmpty()) {
      final List<AamDevAccessoryControl> ctrls = aamDevAccessoryControlDao
              .loadByAccessoryId(aamDev.getDevAccessories().get(0).getId());
      for (final AamDevAccessoryControl aamDevAccessoryControl : ctrls) {
        if (aamDevAccessoryControl.getType().intValue() == NetspkEAamControlType.PROP_SOURCE_TRIGGER
                .getCode()) {
          final Optional<AamPropSource> propSourceOpt = aamPropSourceDao
                  .findById(aamDevAccessoryControl.getTargetid());
          // A dangling binding is only logged so the rest of the device can still be deleted.
          if (propSourceOpt.isEmpty()) {
            LOGGER.warn("There is aam dev accessory control " + aamDevAccessoryControl.getId()
                    + " objectid " + aamDevAccessoryControl.getTargetid()
                    + " for which the aam_prop_source doesn't exist");
            continue;
          }
          final AamPropSource aamPropSource = propSourceOpt.get();
          final AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
          if (aamProp.getNetspkEAamPropType() != NetspkEAamPropType.ZONE) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.AAM_PROP_IS_NOT_ZONE,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), new Object[0]));
          }
          // Removes the controls bound to this zone and source pair, a lookup keyed only by zone
          // and source with no accessory id. It is a direct call on this instance, so that
          // method's retry annotation does not apply through Spring's proxy here.
          deleteSipMicFunc(aamPropSource.getSourceid(), aamProp.getObjectid());
        }
      }
      // Remaining controls of the accessory, such as PAGING_CALL buttons, go in one call.
      aamDevAccessoryControlDao.deleteByAccessoryId(aamDev.getDevAccessories().get(0).getId());
    }
    aamDevDao.deleteDevice(aamDev.getId());
  }

  @Override
  public List<ZoneShortInfoJson> getZones(final Integer sourceId) {
    // Zones come pre-filtered by the DAO for the given source; only id and name are returned.
    final List<AamZone> pureContentZones = aamZoneDao.getPureContentZones(sourceId);
    return pureContentZones.stream().map(z -> {
      final ZoneShortInfoJson zoneShortInfoJson = new ZoneShortInfoJson();
      zoneShortInfoJson.setId(z.getId());
      zoneShortInfoJson.setName(z.getName());
      return zoneShortInfoJson;
    }).toList();
  }

  @Override
  public List<SourceShortJson> getSources(final Collection<NetspkEAamSourceType> sourceType,
                                          final Collection<NetspkEAamSourceCategory> category, final Integer zoneId,
                                          final Boolean hasScheduler) {
    // All four filters go straight to the DAO; a source without a category gets a null category
    // instead of failing.
    final List<AamDevSource> sources = aamDevSourceDao.getPureSources(sourceType, category, zoneId, hasScheduler);
    return sources.stream().map(s -> {
      final SourceShortJson sourceShortJson = new SourceShortJson();
      sourceShortJson.setCategory(s.getAamCategory() == null ? null : s.getAamCategory().getTypeEnum());
      sourceShortJson.setType(s.getTypeEnum());
      sourceShortJson.setName(s.getName());
      sourceShortJson.setId(s.getId());
      sourceShortJson.setEnabled(s.getEnable());
      return sourceShortJson;
    }).toList();
  }

  // Deletes each accessory control bound to the given zone and source one by one by id; no matches
  // means nothing is deleted. deleteSipMic calls it for each zone-bound button.
  @Override
  @Retryable(value = {SaveException.class}, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
          backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
  public void deleteSipMicFunc(final Integer sourceId, final Integer zoneId) {
    final List<AamDevAccessoryControl> controlsLoadedByZoneAndSource = aamDevAccessoryControlDao
            .loadByZoneAndSource(zoneId, sourceId);
    for (final AamDevAccessoryControl aamDevAccessoryControl : controlsLoadedByZoneAndSource) {
      aamDevAccessoryControlDao.delete(aamDevAccessoryControl.getId());
    }
  }

  @Override
  public boolean isSipMic(@NonNull Integer devId) {
    AamDev aamDev = aamDevDao.getDevice(devId);
    // True only for the SIP_MIC device type; a C6110 device returns false here even though
    // getSipMics lists it.
    return aamDev.getTypeEnum().equals(NetspkEAamDevType.SIP_MIC) ? true : false;
  }

  // Deletes a single button by number. The device must exist and be of type SIP_MIC, otherwise 404
  // with the MAC; a missing button gives 404 with number and MAC. Only the control row is deleted;
  // any binding or temporary source it targeted stays.
  @Override
  public void deleteSipMicFunc(String mac, Integer number) {
    Optional<AamDev> devOpt = aamDevDao.getDevice(mac);
    if (!devOpt.isPresent() || devOpt.get().getTypeEnum() != NetspkEAamDevType.SIP_MIC) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SipMicExceptionCodes.AXIS_AAM_SIP_MIC_NOT_FOUND,
              404, new Object[]{mac}));
    }
    // The accessory is looked up by device id here rather than through the device's accessory list
    // used elsewhere.
    final AamDevAccessory aamDevAccessory = aamDevAccessoryDao.findByDevId(devOpt.get().getId());
    final List<AamDevAccessoryControl> devAccessoryControls = aamDevAccessoryControlDao.loadByAccessoryId(aamDevAccessory.getId());
    AamDevAccessoryControl devAccessoryControl = devAccessoryControls.stream().filter(control -> control.getControlid() == number)
            .findFirst().orElse(null);
    if (devAccessoryControl == null) {
      throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SipMicExceptionCodes.AXIS_AAM_ACCESSORY_CONTROL_NUM_NOT_FOUND,
              HttpStatus.NOT_FOUND.value(), new Object[]{number, mac}));
    }
    aamDevAccessoryControlDao.delete(devAccessoryControl.getId());
  }

  // Same conversion as getSipMic for a device the caller already holds, without reloading it by
  // MAC.
  @Override
  public SipMicJson toSipMicJson(AamDev aamDev) {
    final SipMicJson sipMicJson = new SipMicJson();
    toJson.accept(aamDev, sipMicJson);
    return sipMicJson;
  }

}
