/*
 * Static helpers that create audio sources, keep their pre/post announcements, and turn stored
 * sources into the JSON used by the admin API. A paging source gets a phone number that is either
 * checked against stored router numbers or generated from the highest one. It also gets a VoIP
 * port from the SIP intermediate service and the paging category before it is saved. Pre/post
 * announcements are stored as announcement rows with ordered items plus binds keyed by type and
 * owner, and each helper keeps an outgoing-begin bind in step with a caller-side incoming-ready
 * bind. transformSourceJoined builds a full SourceJson per source type. No state is kept between
 * calls, and every DAO comes in as a parameter.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.BridgeJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.HwEndpointJson;
import com.dortedex.aam.admin.api.json.InputJson;
import com.dortedex.aam.admin.api.json.NetSourceJson;
import com.dortedex.aam.admin.api.json.PlaylistItemJson;
import com.dortedex.aam.admin.api.json.PlaylistJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.SourceTypeRtpJson;
import com.dortedex.aam.admin.api.json.SourceZonePriorityJson;
import com.dortedex.aam.admin.api.json.TemplateShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.apiweb.v1.controller.source.AudioCodecEnum;
import com.dortedex.aam.admin.db.model.base.AamPlaylistItemBase;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPgAnn;
import com.dortedex.aam.admin.db.model.sub.AamPgAnnBind;
import com.dortedex.aam.admin.db.model.sub.AamPgAnnItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.enums.AamPrePostOption;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionSIP;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnBindDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnDao;
import com.dortedex.aam.admin.orm.dao.AamPgAnnItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.MediaNetSourceEntryDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;
import com.dortedex.aam.admin.service.DeviceServiceImpl;
import com.dortedex.aam.admin.service.telephony.PortRouterUserNumber;
import com.dortedex.aam.admin.service.telephony.SipIntermediateService;
import com.dortedex.aam.admin.util.visualprofile.TextSourceUtil;

import cz.nn.admin.dao.sip.SipStackCfgDao;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnAction;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnTone;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPgAnnType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SourceUtil {

    /**
     * Used as the field name in validation errors and in uniqueness reports for phone numbers.
     */
    public static final String PHONE_NUMBER = "phoneNumber";

    /**
     * Added to the highest stored phone number when generateNewNumber makes a new one.
     */
    private static final int NUMBERS_STEP = 1;

    /**
     * Template for name of Source created by SIP User Agent (for Paging and Two way PTT)
     */
    public static final String SOURCE_NAME_START = "API audio session ";
    /**
     * The RTP prefix begins with SOURCE_NAME_START, so a startsWith check on SOURCE_NAME_START
     * matches both kinds of generated names. addRtpSource appends the RTP source id, so id 12
     * gives "API audio session RTP 12".
     */
    public static final String SOURCE_RTP_NAME_START = "API audio session RTP ";


    /**
     * Only static members are used, so no instance is ever needed.
     */
    private SourceUtil() {
        //No need to instantiate
    }

    /**
     * Validation runs before the port is created, so a missing, empty, badly formatted or already
     * used number stops the call before any VoIP port exists. The SIP user id returned by the port
     * becomes the source's propid. The source itself is not saved here.
     */
    public static void preparePaging(SourceJson streamJson, AamDevSource aamDevSource, final SipIntermediateService sipIntermediateService,
                                     final CctRouterNumberDao cctRouterNumberDao) {

        VoipJson voipJson = streamJson.getVoip();
        Validate.notNull(voipJson, "voip");
        Validate.notEmpty(voipJson.getPhoneNumber(), PHONE_NUMBER);
        Validate.mustBePhoneNumber(streamJson.getVoip().getPhoneNumber(), PHONE_NUMBER);
        // A null userId selects creation mode, in which any existing record holding this number is
        // a conflict.
        validateUniquePhoneNumber(streamJson.getVoip().getPhoneNumber(), null, cctRouterNumberDao);

        // The VoIP port is named after the source name taken from the request.
        PortRouterUserNumber portRouterUserNumber = sipIntermediateService.createPagingVoipPort(streamJson.getName(), streamJson.getVoip().getPhoneNumber());
        aamDevSource.setPropid(portRouterUserNumber.getUserId());
    }

    /**
     * Store custom Paging Source defined over SIP User Agent API
     */
    public static Integer preparePaging(AudioSessionSIP audioSession, AamDevSource aamDevSource, final SipIntermediateService sipIntermediateService,
                                        final CctRouterNumberDao cctRouterNumberDao) {

        // With no extension, the next number after the highest stored one is used. For example, a
        // top number of 1041 gives "1042" and the name "API audio session 1042". A supplied
        // extension is only checked for uniqueness, without the format checks the other overload
        // makes.
        String newPhoneNumber = audioSession.getExtension();
        if (audioSession.getExtension() == null) {
            newPhoneNumber = SourceUtil.generateNewNumber(cctRouterNumberDao);
        } else {
            validateUniquePhoneNumber(newPhoneNumber, null, cctRouterNumberDao);
        }
        String name = SourceUtil.SOURCE_NAME_START + newPhoneNumber;
        PortRouterUserNumber portRouterUserNumber = sipIntermediateService.createPagingVoipPort(name, newPhoneNumber);
        // The source name is overwritten with the generated name, so any name set earlier on
        // aamDevSource is lost.
        aamDevSource.setPropid(portRouterUserNumber.getUserId());
        aamDevSource.setName(name);
        // The returned id is the same value just stored as propid.
        return portRouterUserNumber.getUserId();
    }


    /**
     * Forces the source to enabled with type PAGING and attaches the paging category by both
     * object and id before saving. If an input is attached, it is saved first, and its id then
     * replaces propid. That overwrites any SIP user id set by preparePaging. The return value is
     * the category id, not the source id.
     */
    public static Integer addPagingSource(AamDevSource aamDevSource, AamDevSourceDao aamDevSourceDao, AamDevSourceInputDao aamDevSourceInputDao, AamCategoryDao aamCategoryDao) {
        aamDevSource.setId(aamDevSource.getId());
        aamDevSource.setEnable(true);
        aamDevSource.setTypeEnum(NetspkEAamSourceType.PAGING);
        AamCategory category = aamCategoryDao.getByType(NetspkEAamSourceCategory.PAGING.getCode());
        aamDevSource.setAamCategory(category);
        aamDevSource.setCategoryid(category.getId());
        if (aamDevSource.getAamDevSourceInput() != null) {
            // The input is saved before the source so that its id can be read on the next line and
            // stored as propid.
            aamDevSourceInputDao.save(aamDevSource.getAamDevSourceInput());
            aamDevSource.setPropid(aamDevSource.getAamDevSourceInput().getId());

        }
        // The source is saved only after the type, category and propid are all set.
        aamDevSourceDao.saveAamDevSource(aamDevSource);
        return category.getId();
    }

    /**
     * Saves an enabled RTP source whose propid and generated name both come from aamRtpSourceId.
     * It then registers a DEV_SOURCE_REF temporary record for it. RTP sources get the paging
     * category, just like paging sources.
     */
    public static void addRtpSource(AamDevSource aamDevSource, Integer aamRtpSourceId, AamDevSourceDao aamDevSourceDao, AamCategoryDao aamCategoryDao,
                                    AamSiteDao aamSiteDao, AamTemporaryDao aamTemporaryDao, AamUserDao aamUserDao, DbItfActiveInstancesDao dbItfActiveInstancesDao) {
        aamDevSource.setId(aamDevSource.getId());
        aamDevSource.setEnable(true);
        aamDevSource.setTypeEnum(NetspkEAamSourceType.RTP);
        aamDevSource.setName(SourceUtil.SOURCE_RTP_NAME_START + aamRtpSourceId);
        aamDevSource.setPropid(aamRtpSourceId);
        AamCategory category = aamCategoryDao.getByType(NetspkEAamSourceCategory.PAGING.getCode());
        aamDevSource.setAamCategory(category);
        aamDevSource.setCategoryid(category.getId());
        aamDevSourceDao.saveAamDevSource(aamDevSource);
        // Runs after the save and uses the source id as it stands after saving, so the temporary
        // record points at the stored source.
        AamTemporaryUtil.createAamTemporary(NetspkEAamTemporaryType.DEV_SOURCE_REF, aamDevSource.getId(), aamSiteDao, aamTemporaryDao, aamUserDao, dbItfActiveInstancesDao);
    }

    /**
     * Returns the highest stored phone number plus NUMBERS_STEP, as a string. A null top number
     * counts as 0 and a NoRecordException returns "1", so an empty table yields "1" either way.
     * For example, a top number of 205 gives "206".
     */
    private static String generateNewNumber(final CctRouterNumberDao cctRouterNumberDao) {
        try {
            Integer number = cctRouterNumberDao.findTopPhoneNumber();
            if (number == null) {
                number = 0;
            }
            number = number + NUMBERS_STEP;
            // Concatenating with an empty string turns the Integer into its decimal text.
            return number + "";
        } catch (NoRecordException ex) {
            return "1";
        }
    }


    /**
     * Has two modes. With a null userId, any record already holding the number is rejected. With a
     * userId, the number is rejected only when it belongs to a different record than the one found
     * for that user. For example, number 300 on record 5 while user 9 owns record 7 fails, but
     * record 7 keeping its own number passes.
     */
    public static void validateUniquePhoneNumber(String phoneNumber, Integer userId, final CctRouterNumberDao cctRouterNumberDao) {
        CctRoutersNumber cctRoutersNumberByNumber = null;

        try {
            // An IllegalStateException from this lookup is treated as the number being unused.
            cctRoutersNumberByNumber = cctRouterNumberDao.findByPhoneNumber(phoneNumber);
        } catch (IllegalStateException ex) {
            //no number found do nothing
        }

        if (userId == null) {
            // We want to create new record while updating PTT channel doesn't need validation for uniq. phone number
            if (cctRoutersNumberByNumber != null) {
                throw AxisErrorException.reportUnique(PHONE_NUMBER, phoneNumber);
            }
        }


        CctRoutersNumber cctRoutersNumberByUser = null;
        try {
            // A NullPointerException from this lookup is treated as the user having no number.
            cctRoutersNumberByUser = cctRouterNumberDao.findByUserId(userId);
        } catch (NullPointerException ex) {
            //no number found do nothing
        }

        // The comparison needs both records. A number nobody holds, or a user without a record,
        // always passes here.
        if (cctRoutersNumberByNumber != null && cctRoutersNumberByUser != null) {
            if (!cctRoutersNumberByNumber.getId().equals(cctRoutersNumberByUser.getId())) {
                throw AxisErrorException.reportUnique(PHONE_NUMBER, phoneNumber);
            }
        }
    }

    /**
     * Returns true when the port is held by an RTP source or a SIP stack configuration, or lies
     * inside any media RTP interface range. Both range ends count: with a range of 10000 to 10100,
     * port 10100 is reported as used. The checks run in order and stop at the first hit.
     */
    public static boolean isPortUsed(int udpSourcePort, AamRtpSourceDao aamRtpSourceDao, SipStackCfgDao sipStackCfgDao, MediaRtpInterfaceDao mediaRtpInterfaceDao) {
        boolean status;
        status = !aamRtpSourceDao.getByPort(udpSourcePort).isEmpty();
        status = status || !sipStackCfgDao.getByUdpPort(udpSourcePort).isEmpty();
        status = status || mediaRtpInterfaceDao.getAll().stream()
                .anyMatch(rtpInterface -> (udpSourcePort >= rtpInterface.getUdpfrom()) && (udpSourcePort <= rtpInterface.getUdpto()));
        return status;
    }

    // create pre/post for the given owner (source or site)
    public static void createPrePost(Integer fileId, String name, NetspkEAamPgAnnType annType, Integer srcId,
                                     NetspkEAamPgAnnOwnerType ownerType, AamPgAnnDao aamPgAnnDao, AamPgAnnItemDao aamPgAnnItemDao,
                                     AamPgAnnBindDao aamPgAnnBindDao, boolean enabled) {
        // if pre/post is NOT enabled, create record without ann id
        if (!enabled) {
            // A bind with a null pgannid stores an explicit "off" for this type and owner.
            // isEnabled reads it as disabled, and setPrePost uses it to tell CUSTOM from
            // SYSTEM_DEFAULT.
            AamPgAnnBind pgAnnBindNull = new AamPgAnnBind();
            pgAnnBindNull.setType(annType.getCode());
            pgAnnBindNull.setPgannid(null);
            pgAnnBindNull.setOwnertype(ownerType.getCode());
            pgAnnBindNull.setOwnerid(srcId);
            aamPgAnnBindDao.create(pgAnnBindNull);

            // Turning off outgoing begin also stores an off bind for INCOMMING_READY, so the
            // caller-side announcement is switched off for the same owner.
            if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
                // if outgoing begin is not enabled, source is switched for caller also off
                AamPgAnnBind pgAnnBindCallerNull = new AamPgAnnBind();
                pgAnnBindCallerNull.setType(NetspkEAamPgAnnType.INCOMMING_READY.getCode());
                pgAnnBindCallerNull.setPgannid(null);
                pgAnnBindCallerNull.setOwnertype(ownerType.getCode());
                pgAnnBindCallerNull.setOwnerid(srcId);
                aamPgAnnBindDao.create(pgAnnBindCallerNull);
            }

            // pre/post is enabled
        } else {
            // The announcement is created first because its returned id is needed by both the bind
            // and the item below.
            AamPgAnn pgAnn = new AamPgAnn();
            if (ownerType.equals(NetspkEAamPgAnnOwnerType.SITE)) {
                // The "Global" prefix marks site-level announcements. setPrePost checks names with
                // startsWith("Global") to tell them from a source's own announcements.
                name = "Global-" + name;
            }
            pgAnn.setName(name);
            // This id links the bind and the file item to the new announcement.
            int pgAnnId = aamPgAnnDao.create(pgAnn);

            AamPgAnnBind pgAnnBind = new AamPgAnnBind();
            pgAnnBind.setType(annType.getCode());
            pgAnnBind.setPgannid(pgAnnId);
            pgAnnBind.setOwnertype(ownerType.getCode());
            pgAnnBind.setOwnerid(srcId);
            aamPgAnnBindDao.create(pgAnnBind);

            // add file item
            AamPgAnnItem pgAnnItemFile = new AamPgAnnItem();
            pgAnnItemFile.setPgannid(pgAnnId);
            // The file item takes sequence 0. setPrePost and updatePrePost read the first item of
            // the announcement as this file item.
            pgAnnItemFile.setSequence(0);
            pgAnnItemFile.setAction(NetspkEAamPgAnnAction.PLAY_FILE.getCode());
            pgAnnItemFile.setFileid(fileId);
            aamPgAnnItemDao.create(pgAnnItemFile);

            // outgoing begin is set for DS - add tone ann for caller
            if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN) && !ownerType.equals(NetspkEAamPgAnnOwnerType.SITE)) {
                // create ann (tone)
                AamPgAnn pgAnnCallerTone = new AamPgAnn();
                // Only source owners get this second announcement. It is bound as INCOMMING_READY
                // and plays the same file at sequence 0, then the WELCOME tone at sequence 1.
                // updatePrePost later finds the sequence 0 item to swap the file.
                pgAnnCallerTone.setName("Tone for caller");
                int pgAnnCallerToneId = aamPgAnnDao.create(pgAnnCallerTone);

                // bind caller to that announcement
                AamPgAnnBind bindIncoming = new AamPgAnnBind();
                bindIncoming.setType(NetspkEAamPgAnnType.INCOMMING_READY.getCode());
                bindIncoming.setPgannid(pgAnnCallerToneId);
                bindIncoming.setOwnertype(ownerType.getCode());
                bindIncoming.setOwnerid(srcId);
                aamPgAnnBindDao.create(bindIncoming);

                // create file item in caller tone
                AamPgAnnItem pgAnnItemCaller = new AamPgAnnItem();
                pgAnnItemCaller.setPgannid(pgAnnCallerToneId);
                pgAnnItemCaller.setSequence(0);
                pgAnnItemCaller.setAction(NetspkEAamPgAnnAction.PLAY_FILE.getCode());
                pgAnnItemCaller.setFileid(fileId);
                aamPgAnnItemDao.create(pgAnnItemCaller);

                // create tone item in caller tone
                AamPgAnnItem pgAnnItemCallerSignal = new AamPgAnnItem();
                pgAnnItemCallerSignal.setPgannid(pgAnnCallerToneId);
                // Sequence 1 puts the tone after the file in the caller announcement.
                pgAnnItemCallerSignal.setSequence(1);
                pgAnnItemCallerSignal.setAction(NetspkEAamPgAnnAction.PLAY_TONE.getCode());
                pgAnnItemCallerSignal.setTone(NetspkEAamPgAnnTone.WELCOME.getCode());
                aamPgAnnItemDao.create(pgAnnItemCallerSignal);
            }
        }
    }

    // set prePost name and if it is enabled
    public static void setPrePost(NetspkEAamPgAnnOwnerType ownerType, int ownerId, VoipJson voipJson, AamPgAnnDao aamPgAnnDao, AamPgAnnBindDao aamPgAnnBindDao) {
        // Loads binds and announcements for both outgoing begin (pre) and outgoing end (post) of
        // this owner. These four lookups drive every field set below.
        Optional<AamPgAnnBind> aamPgAnnBindPre = aamPgAnnBindDao.getByFields(NetspkEAamPgAnnType.OUTGOING_BEGIN.getCode(), ownerType.getCode(), ownerId);
        Optional<AamPgAnnBind> aamPgAnnBindPost = aamPgAnnBindDao.getByFields(NetspkEAamPgAnnType.OUTGOING_END.getCode(), ownerType.getCode(), ownerId);
        Optional<AamPgAnn> pgAnnPreOpt = aamPgAnnDao.getByFields(NetspkEAamPgAnnType.OUTGOING_BEGIN.getCode(), ownerType.getCode(), ownerId);
        AamPgAnnItem pgAnnItemPre = null;
        if (pgAnnPreOpt.isPresent()) {
            // The first item is taken as the file item created at sequence 0 by createPrePost.
            pgAnnItemPre = pgAnnPreOpt.get().getAamPgAnnItems().get(0);
        }
        Optional<AamPgAnn> pgAnnPostOpt = aamPgAnnDao.getByFields(NetspkEAamPgAnnType.OUTGOING_END.getCode(), ownerType.getCode(), ownerId);
        AamPgAnnItem pgAnnItemPost = null;
        if (pgAnnPostOpt.isPresent()) {
            pgAnnItemPost = pgAnnPostOpt.get().getAamPgAnnItems().get(0);
        }

        if (pgAnnItemPre != null) {
            // check if this pre is really on (because more items can be) or it is global pre/post
            if (Boolean.TRUE.equals(aamPgAnnBindPre.isPresent() && aamPgAnnBindPre.get().getEnable() && aamPgAnnBindPre.get().getPgannid() != null) ||
                    ownerType.equals(NetspkEAamPgAnnOwnerType.SITE)) {
                voipJson.setPreFileId(pgAnnItemPre.getFileid());
                voipJson.setPreFileTitle(pgAnnItemPre.getAamLibraryItem().getTitle() != null ?
                        pgAnnItemPre.getAamLibraryItem().getTitle() : LibraryUtil.getFileTitle(pgAnnItemPre.getAamLibraryItem().getPath()));
                // The status comes from the library item's result type and id.
                voipJson.setPreFileStatus(AamResultStatusUtil.getResultStatus(pgAnnItemPre.getAamLibraryItem().getResult_type(),
                        pgAnnItemPre.getAamLibraryItem().getResult_id()));

            }
        }
        if (pgAnnItemPost != null) {
            // check if this post is really on (because more items can be) or it is global pre/post
            if (Boolean.TRUE.equals(aamPgAnnBindPost.isPresent() && aamPgAnnBindPost.get().getEnable() && aamPgAnnBindPost.get().getPgannid() != null) ||
                    ownerType.equals(NetspkEAamPgAnnOwnerType.SITE)) {
                voipJson.setPostFileId(pgAnnItemPost.getFileid());
                voipJson.setPostFileTitle(pgAnnItemPost.getAamLibraryItem().getTitle() != null ?
                        pgAnnItemPost.getAamLibraryItem().getTitle() : LibraryUtil.getFileTitle(pgAnnItemPost.getAamLibraryItem().getPath()));
                voipJson.setPostFileStatus(AamResultStatusUtil.getResultStatus(pgAnnItemPost.getAamLibraryItem().getResult_type(),
                        pgAnnItemPost.getAamLibraryItem().getResult_id()));
            }
        }

        // The option is set only for DEV_SOURCE owners. Any announcement whose name lacks the
        // "Global" prefix gives CUSTOM, and announcements that all start with "Global" leave the
        // option untouched. With no announcements, an off bind (null pgannid) for pre or post
        // gives CUSTOM; otherwise SYSTEM_DEFAULT. For example, no announcements and a pre bind
        // with null pgannid gives CUSTOM.
        if (ownerType.equals(NetspkEAamPgAnnOwnerType.DEV_SOURCE)) {
            // check if prefix is present, if not, check if at least bind is set to NULL or if global is checked, if not, no pre/post is checked
            if (pgAnnPreOpt.isPresent() || pgAnnPostOpt.isPresent()) {
                if ((pgAnnPreOpt.isPresent() && !pgAnnPreOpt.get().getName().startsWith("Global")) ||
                        (pgAnnPostOpt.isPresent() && !pgAnnPostOpt.get().getName().startsWith("Global"))) {
                    voipJson.setPrePostOption(AamPrePostOption.CUSTOM);
                }
            } else {
                if ((aamPgAnnBindPre.isPresent() && aamPgAnnBindPre.get().getPgannid() == null) ||
                        (aamPgAnnBindPost.isPresent() && aamPgAnnBindPost.get().getPgannid() == null)) {
                    voipJson.setPrePostOption(AamPrePostOption.CUSTOM);
                    // if prefix is not there and also bind is not set to NULL, we have global pre/post
                } else {
                    voipJson.setPrePostOption(AamPrePostOption.SYSTEM_DEFAULT);
                }
            }
        }

        // These flags are set for every owner type, whatever happened to the file fields above.
        voipJson.setPreEnabled(isEnabled(aamPgAnnBindPre, ownerType));
        voipJson.setPostEnabled(isEnabled(aamPgAnnBindPost, ownerType));
    }

    /**
     * With no bind, a DEV_SOURCE counts as enabled, since it has nothing turning it off, while
     * other owners count as disabled. With a bind, it is enabled only when the bind's enable flag
     * is set and it points at an announcement.
     */
    private static boolean isEnabled(Optional<AamPgAnnBind> aamPgAnnBind, NetspkEAamPgAnnOwnerType ownerType) {
        if (!aamPgAnnBind.isPresent()) {
            if (ownerType.equals(NetspkEAamPgAnnOwnerType.DEV_SOURCE)) {
                return true;
            } else {
                return false;
            }
        } else {
            return aamPgAnnBind.get().getEnable() && aamPgAnnBind.get().getPgannid() != null;
        }
    }

    // update pre/post
    public static void updatePrePost(Integer fileId, NetspkEAamPgAnnOwnerType ownerType, int ownerId, NetspkEAamPgAnnType annType, AamPgAnnDao aamPgAnnDao,
                                     AamPgAnnItemDao aamPgAnnItemDao, AamPgAnnBindDao aamPgAnnBindDao, boolean prePostEnabled) {
        // fileId is null - delete pre/post
        if (fileId == null && prePostEnabled) {
            // There are three branches. A null fileId with pre/post enabled deletes the
            // announcements and binds of this type, and for outgoing-begin also the incoming-ready ones.
            // Disabling nulls the binds. A fileId with pre/post enabled creates or updates the
            // announcement. Together they cover every combination of fileId and prePostEnabled.
            aamPgAnnDao.deleteByFields(ownerType.getCode(), ownerId, annType.getCode());
            // if I delete outgoing begin, delete incoming ready too
            if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
                // Announcements are removed before the binds of the same types.
                aamPgAnnDao.deleteByFields(ownerType.getCode(), ownerId, NetspkEAamPgAnnType.INCOMMING_READY.getCode());
            }
            aamPgAnnBindDao.deleteByFields(annType.getCode(), ownerType.getCode(), ownerId);
            if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
                aamPgAnnBindDao.deleteByFields(NetspkEAamPgAnnType.INCOMMING_READY.getCode(), ownerType.getCode(), ownerId);
            }
            // turn off pre/post
        } else if (!prePostEnabled) {
            // Disabling keeps a bind row but clears its announcement link, or creates an off bind
            // when none exists. Announcement rows are not deleted in this branch.
            Optional<AamPgAnnBind> bindOptional = aamPgAnnBindDao.getByFields(annType.getCode(), ownerType.getCode(), ownerId);
            // if bind is present, update it - set pgannid to null
            if (bindOptional.isPresent()) {
                AamPgAnnBind bind = bindOptional.get();
                bind.setPgannid(null);
                aamPgAnnBindDao.update(bind);
            } else {
                // set prePost - create it per device
                AamPgAnnBind pgAnnBindNull = new AamPgAnnBind();
                pgAnnBindNull.setType(annType.getCode());
                pgAnnBindNull.setPgannid(null);
                pgAnnBindNull.setOwnertype(ownerType.getCode());
                pgAnnBindNull.setOwnerid(ownerId);
                aamPgAnnBindDao.create(pgAnnBindNull);
            }

            // Outgoing begin also switches off the caller-side INCOMMING_READY bind, matching what
            // createPrePost does for a disabled pre.
            if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
                // set pre caller tone off too
                Optional<AamPgAnnBind> bindIncomingOptional = aamPgAnnBindDao.getByFields(NetspkEAamPgAnnType.INCOMMING_READY.getCode(), ownerType.getCode(), ownerId);
                if (bindIncomingOptional.isPresent()) {
                    AamPgAnnBind bind = bindIncomingOptional.get();
                    bind.setPgannid(null);
                    aamPgAnnBindDao.update(bind);
                } else {
                    AamPgAnnBind pgAnnBindNull = new AamPgAnnBind();
                    pgAnnBindNull.setType(NetspkEAamPgAnnType.INCOMMING_READY.getCode());
                    pgAnnBindNull.setPgannid(null);
                    pgAnnBindNull.setOwnertype(ownerType.getCode());
                    pgAnnBindNull.setOwnerid(ownerId);
                    aamPgAnnBindDao.create(pgAnnBindNull);
                }
            }

            // pre/post is somehow changed
        } else if (fileId != null && prePostEnabled) {
            // When the owner has no announcement of this type, leftover binds are removed first,
            // such as off binds from an earlier disable. createPrePost then adds fresh binds
            // instead of a second bind of the same type.
            Optional<AamPgAnn> pgAnnOpt = aamPgAnnDao.getByFields(annType.getCode(), ownerType.getCode(), ownerId);
            // if ann is not present, create it
            if (!pgAnnOpt.isPresent()) {
                aamPgAnnBindDao.deleteByFields(annType.getCode(), ownerType.getCode(), ownerId);
                if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
                    aamPgAnnBindDao.deleteByFields(NetspkEAamPgAnnType.INCOMMING_READY.getCode(), ownerType.getCode(), ownerId);
                }
                // The announcement name depends on the type: "Pre-Announcement" for outgoing begin
                // and "Post-Announcement" otherwise. createPrePost adds the "Global-" prefix for
                // site owners.
                SourceUtil.createPrePost(fileId, annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN) ? "Pre-Announcement" : "Post-Announcement",
                        annType, ownerId, ownerType, aamPgAnnDao, aamPgAnnItemDao, aamPgAnnBindDao, true);
                // otherwise update the existing ann with the new file id
            } else {
                // An existing announcement keeps its rows. Only the first item's file changes, and
                // the first bind is set to enabled again.
                AamPgAnnItem item = pgAnnOpt.get().getAamPgAnnItems().get(0);
                item.setFileid(fileId);
                aamPgAnnItemDao.update(item);
                // update bind
                AamPgAnnBind bind = pgAnnOpt.get().getAamPgAnnBinds().get(0);
                bind.setEnable(true);
                aamPgAnnBindDao.update(bind);

                // if I set pre caller tone on
                if (annType.equals(NetspkEAamPgAnnType.OUTGOING_BEGIN)) {
                    Optional<AamPgAnn> pgAnnCallerOpt = aamPgAnnDao.getByFields(NetspkEAamPgAnnType.INCOMMING_READY.getCode(), ownerType.getCode(), ownerId);
                    if (pgAnnCallerOpt.isPresent()) {
                        // change file id
                        AamPgAnnItem itemCaller = pgAnnCallerOpt.get().getAamPgAnnItems().stream().filter(i -> i.getSequence() == 0).findFirst().get();
                        // Only the sequence 0 file item of the caller announcement gets the new
                        // file. The sequence 1 tone item stays as it was.
                        itemCaller.setFileid(fileId);
                        aamPgAnnItemDao.update(itemCaller);
                    }
                }
            }
        }
        // Runs after whichever branch was taken, including the delete and disable branches.
        aamPgAnnDao.deleteUnused();
    }


    /**
     * Copies the common fields, then fills the block for the source type, the visual profile for
     * paging types, the zones, the accessory device MACs and the templates using the source.
     * Related rows are loaded through the passed DAOs, so one call can issue many queries. A
     * source without a category gets a null category.
     */
    public static SourceJson transformSourceJoined(AamDevSource aamDevSource, MediaNetSourceEntryDao mediaNetSourceEntryDao, AamPgAnnDao aamPgAnnDao,
                                                   AamPgAnnBindDao aamPgAnnBindDao, AamDevSourceDao aamDevSourceDao, AamTmplDao aamTmplDao,
                                                   AamPropDao aamPropDao, AamDevSinkDao aamDevSinkDao, AamDevDao aamDevDao, AamDisDevDao aamDisDevDao,
                                                   AamZoneDao aamZoneDao, AamDevAccessoryDao aamDevAccessoryDao) {
        SourceJson streamJson = new SourceJson();

        streamJson.setId(aamDevSource.getId());
        streamJson.setGainOffset(aamDevSource.getVolume());
        streamJson.setEnabled(aamDevSource.getEnable());
        streamJson.setName(aamDevSource.getName());
        streamJson.setSourceType(aamDevSource.getTypeEnum());
        streamJson.setCategory(aamDevSource.getAamCategory() == null ? null : aamDevSource.getAamCategory().getTypeEnum());

        // type specific properties
        if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.RTP) {
            SourceTypeRtpJson rtp = rtpSourceToJson(aamDevSource.getAamRtpSource());
            streamJson.setRtp(rtp);
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PLAYLIST) {
            PlaylistJson playlistJson = playlistToJson(aamDevSource.getAamPlaylist());
            streamJson.setPlaylist(playlistJson);
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.NET_SOURCE) {
            NetSourceJson netSource = netSourceToJson(aamDevSource.getMediaNetSource());
            // Net source entries are looked up by propid, and the bitrate shown is the one on the
            // last entry in the returned list.
            List<MediaNetSourceEntry> entries = mediaNetSourceEntryDao.loadBySourceId(aamDevSource.getPropid());
            if (!entries.isEmpty()) {
                netSource.setBitrate(entries.get(entries.size() - 1).getBitrate());
            }
            streamJson.setNetSource(netSource);
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.HW_ENDPOINT) {
            // Hardware endpoints carry no extra properties, so an empty object is set.
            HwEndpointJson hwEndpoint = new HwEndpointJson();
            streamJson.setHwEndpoint(hwEndpoint);

        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING) {
            VoipJson voipJson = new VoipJson();
            // The phone number shown is the internal number of the linked SIP user.
            voipJson.setPhoneNumber(aamDevSource.getCctUser().getInternalnumber());

            streamJson.setVoip(voipJson);

            SourceUtil.setPrePost(NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamDevSource.getId(), voipJson, aamPgAnnDao, aamPgAnnBindDao);

        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY) {
            VoipJson voipJson = new VoipJson();
            voipJson.setPhoneNumber(aamDevSource.getCctUser().getInternalnumber());

            // For two-way paging, monitorid names the speaker-mic source, whose name and id are
            // copied into the VoIP block.
            AamDevSource speakerMicSrc = aamDevSourceDao.getAamDevSource(aamDevSource.getMonitorid());
            voipJson.setSourceName(speakerMicSrc.getName());
            voipJson.setSpeakerMicSrcId(aamDevSource.getMonitorid().toString());

            SourceUtil.setPrePost(NetspkEAamPgAnnOwnerType.DEV_SOURCE, aamDevSource.getId(), voipJson, aamPgAnnDao, aamPgAnnBindDao);
            streamJson.setVoip(voipJson);

            // define partition of source
            if (aamDevSource.getAamPropSources() != null && !aamDevSource.getAamPropSources().isEmpty()) {
                // Only the first prop source is used for both the priority group and the device.
                // The device is resolved in a chain: prop of type DEV_SINK, then sink, then
                // device, then display device by its string id.
                streamJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(aamDevSource.getAamPropSources().getFirst().getPriority()));

                // get from which Device this source comes from, it can not be service, so it means a Device
                AamProp aamProp = aamPropDao.loadPropById(aamDevSource.getAamPropSources().getFirst().getPropid());
                if (aamProp != null && aamProp.getObjectTypeEnum() == NetspkEAamPropType.DEV_SINK && aamProp.getObjectid() != null) {
                    AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(aamProp.getObjectid());
                    if (aamDevSink != null && aamDevSink.getDevid() != null) {
                        AamDev aamDev = aamDevDao.getDeviceAndSinks(aamDevSink.getDevid());
                        AamDevAll aamDevAll = aamDisDevDao.getDevice(aamDev.getStringid());

                        DeviceJson deviceJson = DeviceServiceImpl.CONV_DEV_TO_JSON.apply(aamDevAll);
                        streamJson.setDevice(deviceJson);
                    }
                }
            }
        } else if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.INPUT) {
            // Device data and intercom usage are filled only when the source has a device id.
            BridgeJson bridge = bridgeToJson(aamDevSource);
            streamJson.setBridge(bridge);
            if (aamDevSource.getDevid() != null) {
                AamDev aamDev = aamDevDao.getDeviceAndSinks(aamDevSource.getDevid());
                AamDevAll aamDevAll = aamDisDevDao.getDevice(aamDev.getStringid());

                DeviceJson deviceJson = DeviceServiceImpl.CONV_DEV_TO_JSON.apply(aamDevAll);
                streamJson.setDevice(deviceJson);
                streamJson.setUsedAsIntercom(aamDevSourceDao.isUsedByIntercom(aamDevSource.getId()));
                streamJson.setNumberUsedAsIntercom(aamDevSourceDao.getNumberUsedByIntercom(aamDevSource.getId()));
            }

            List<AamPropSource> aamPropSources = aamDevSource.getAamPropSources();
            // Starts false and turns true at the first zone prop whose zone is a web listen
            // session, which also ends the loop.
            streamJson.setUsedInListeningSession(false);
            if (aamPropSources != null) {
                for (AamPropSource aamPropSource : aamPropSources) {
                    AamProp aamProp = aamPropSource.getAamProp();
                    if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                        Integer zoneId = aamProp.getObjectid();
                        AamZone zone = aamZoneDao.getAamZone(zoneId);
                        if (zone.getTypeEnum() == NetspkEAamZoneType.WEB_LISTEN_SESSION) {
                            streamJson.setUsedInListeningSession(true);
                            break;
                        }
                    }
                }
            }
            // reloadBridge reads the device type, so it runs only once a device was found. The
            // source's endpoint id is passed as the input number.
            if (streamJson.getDevice() != null) {
                SourceUtil.reloadBridge(streamJson, bridge, aamDevSourceDao, aamDevSource.getEndpointid());
            }
            // The same bridge object was set before, so setting it again after reloadBridge only
            // re-assigns it.
            streamJson.setBridge(bridge);
        }

        // Visual profile fields apply only to the two paging types.
        if (aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING || aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY) {
            streamJson.setVisualProfileEnabled(aamDevSource.getTextEnabledEnum());
            streamJson.setVisualProfileId(aamDevSource.getTextprofileid());
            streamJson.setCustomText(TextSourceUtil.getCustomText(aamDevSource.getAamTextSource()));
        }

        // Each zone prop becomes one entry with the zone's id, name and priority group. Props of
        // other types are skipped.
        List<SourceZonePriorityJson> contentZones = new ArrayList<>();
        List<AamPropSource> aamPropSources = aamDevSource.getAamPropSources();

        if (aamPropSources != null) {
            for (AamPropSource aamPropSource : aamPropSources) {
                AamProp aamProp = aamPropSource.getAamProp();
                if (aamProp.getObjectTypeEnum().equals(NetspkEAamPropType.ZONE)) {
                    Integer zoneId = aamProp.getObjectid();
                    AamZone zone = aamZoneDao.getAamZone(zoneId);
                    SourceZonePriorityJson zonePriorityJson = new SourceZonePriorityJson();
                    zonePriorityJson.setZoneId(zoneId);
                    zonePriorityJson.setName(zone.getName());
                    zonePriorityJson.setPriorityGroup(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
                    contentZones.add(zonePriorityJson);
                }
            }
        }
        streamJson.setContentZones(contentZones);

        // A set keeps each device MAC once, even when several accessories across the prop sources
        // sit on the same device. The list built from it follows HashSet order.
        Set<String> macs = new HashSet<>();

        List<AamPropSource> aamPropSources2 = aamDevSource.getAamPropSources();
        if (aamPropSources2 != null) {
            for (AamPropSource aamPropSource : aamPropSources2) {
                // we catch source which has sip Mic Accessory - we can call it then
                if (aamPropSource.getAamDevAccessoryControls() != null) {
                    // one source can have more accessories (SIP Mics and ledcontroller)
                    List<AamDevAccessoryControl> aamDevAccessoryControls = aamPropSource.getAamDevAccessoryControls();
                    for (AamDevAccessoryControl aamDevAccessoryControl : aamDevAccessoryControls) {
                        // Each accessory control is resolved to its accessory, then to the owning
                        // device, whose string id is collected.
                        AamDev device = aamDevDao.getDevice(aamDevAccessoryDao.findById(aamDevAccessoryControl.getAccessoryid()).getDevid());
                        macs.add(device.getStringid());
                    }
                }
            }
        }

        streamJson.setSipMicDevicesMacs(new ArrayList<>(macs));

        // Templates are looked up by source id widened to long. The field stays unset when none
        // are found.
        List<AamTmpl> usedInTemplates = aamTmplDao.getSimpleBySourceId(aamDevSource.getId().longValue());
        if (usedInTemplates != null && !usedInTemplates.isEmpty()) {
            List<TemplateShortJson> usedTemplates = usedInTemplates.stream().map(SourceUtil::transformToTemplateShortJson).toList();
            // Grouping by template id and taking the first of each group drops duplicate rows. The
            // default groupingBy map is a HashMap, so the result order follows that map, not the
            // query.
            usedTemplates = usedTemplates.stream().collect(Collectors.groupingBy(TemplateShortJson::getId)).values().stream().reduce(new ArrayList<>(), (acc, p) -> {
                acc.add(p.get(0));
                return acc;
            });
            streamJson.setUsedInTemplates(usedTemplates);
        }

        return streamJson;
    }

    /**
     * Keeps only the template's id, name and category type.
     */
    private static TemplateShortJson transformToTemplateShortJson(AamTmpl aamTmpl) {
        TemplateShortJson templateShortJson = new TemplateShortJson();
        templateShortJson.setId(aamTmpl.getId());
        templateShortJson.setName(aamTmpl.getName());
        templateShortJson.setType(aamTmpl.getAamCategory().getTypeEnum());
        return templateShortJson;
    }

    /**
     * played is true only when the net source has at least one entry.
     */
    public static NetSourceJson netSourceToJson(MediaNetSource mediaNetSource) {
        NetSourceJson netSourceJson = new NetSourceJson();
        netSourceJson.setBuffer(mediaNetSource.getDelay());
        netSourceJson.setQuality(mediaNetSource.getPrefqualityEnum());
        netSourceJson.setUrl(mediaNetSource.getUrl());
        netSourceJson.setPlayed(mediaNetSource.getEntries() != null && !mediaNetSource.getEntries().isEmpty());
        return netSourceJson;
    }

    /**
     * Maps stored RTP fields onto API names: holduptime becomes latency, checkorigin becomes
     * useOriginIpAddr, and ad becomes activityDetectorEnabled. Payload types stay unset when the
     * stored list is null and become an empty list when it is empty.
     */
    public static SourceTypeRtpJson rtpSourceToJson(AamRtpSource aamRtpSource) {
        SourceTypeRtpJson streamTypeRtpJson = new SourceTypeRtpJson();
        streamTypeRtpJson.setDropoutTime(aamRtpSource.getDropouttime());
        streamTypeRtpJson.setListeningPort(aamRtpSource.getPort());
        streamTypeRtpJson.setMulticastIpAddr(aamRtpSource.getMcastgroup());
        streamTypeRtpJson.setOriginIpAddr(aamRtpSource.getOriginaddr());
        streamTypeRtpJson.setOriginPort(aamRtpSource.getOriginport());
        streamTypeRtpJson.setUseMulticastIpAddr(aamRtpSource.getUsemcastgroup());
        streamTypeRtpJson.setUseOriginIpAddr(aamRtpSource.getCheckorigin());
        streamTypeRtpJson.setLatency(aamRtpSource.getHolduptime());
        streamTypeRtpJson.setActivityDetectorEnabled(aamRtpSource.getAd());
        List<AamRtpSourcePt> payloadTypesPers = aamRtpSource.getPayloadTypes();
        if (payloadTypesPers != null) {
            List<RtpPayloadTypeJson> payloadTypes = new ArrayList<>();
            for (AamRtpSourcePt aamRtpSourcePt : payloadTypesPers) {
                RtpPayloadTypeJson rtpPayloadTypeJson = rtpPayloadToJson(aamRtpSourcePt);
                payloadTypes.add(rtpPayloadTypeJson);
            }
            streamTypeRtpJson.setPayloadTypes(payloadTypes);
        }
        return streamTypeRtpJson;
    }

    /**
     * The codec setting combines codec, channel layout and sample rate. A combination that
     * fromData rejects with IllegalArgumentException leaves the codec null, while the other fields
     * are still filled.
     */
    public static RtpPayloadTypeJson rtpPayloadToJson(AamRtpSourcePt aamRtpSourcePt) {
        RtpPayloadTypeJson rtpPayloadTypeJson = new RtpPayloadTypeJson();
        rtpPayloadTypeJson.setBitRate(aamRtpSourcePt.getAudiopropBitrate());
        try {
            AudioCodecEnum audioCodecEnum =
                    AudioCodecEnum.fromData(aamRtpSourcePt.getAudiopropCodecEnum(), aamRtpSourcePt.getAudiopropChannellayoutEnum(), aamRtpSourcePt.getAudiopropSamplerate());
            rtpPayloadTypeJson.setCodecSetting(audioCodecEnum);
        } catch (IllegalArgumentException e) {
            rtpPayloadTypeJson.setCodecSetting(null);
        }
        rtpPayloadTypeJson.setSampleFormat(aamRtpSourcePt.getAudiopropSampleformatEnum());
        rtpPayloadTypeJson.setPayloadType(aamRtpSourcePt.getPayloadtype());
        rtpPayloadTypeJson.setId(aamRtpSourcePt.getId());

        return rtpPayloadTypeJson;
    }

    /**
     * Repeat is true only for a repeat count of -1. The entity's item list is sorted in place by
     * sequence, so the caller's list order changes too. Total duration is the sum of the item
     * durations in seconds.
     */
    public static PlaylistJson playlistToJson(AamPlaylist playlist) {
        PlaylistJson playlistJson = new PlaylistJson();
        playlistJson.setRepeat(playlist.getRepeatcount() == -1);
        playlistJson.setShuffle(playlist.isShuffle());

        List<PlaylistItemJson> itemsJson = new ArrayList<>();
        List<AamPlaylistItem> items = playlist.getItems();
        items.sort(Comparator.comparingInt(AamPlaylistItemBase::getSequence));
        for (AamPlaylistItem aamPlaylistItem : items) {
            PlaylistItemJson aamPlaylistItemJson = itemToJson(aamPlaylistItem);
            itemsJson.add(aamPlaylistItemJson);
        }
        playlistJson.setItems(itemsJson);

        playlistJson.setTotalDuration(itemsJson.stream().mapToDouble(PlaylistItemJson::getDuration).sum());

        return playlistJson;
    }

    public static PlaylistItemJson itemToJson(AamPlaylistItem playlistItem) {
        PlaylistItemJson playlistJson = new PlaylistItemJson();
        playlistJson.setFileId(playlistItem.getFileid());
        playlistJson.setId(playlistItem.getId());
        AamLibraryItem libraryItem = playlistItem.getAamLibraryItem();
        if (libraryItem != null) {
            playlistJson.setAlbum(libraryItem.getAlbum());
            playlistJson.setArtist(libraryItem.getArtist());
            // Stored durations are in milliseconds and are scaled to seconds, so 183500 becomes
            // 183.5.
            playlistJson.setDuration(libraryItem.getDuration() * 0.001);
            playlistJson.setPath(libraryItem.getPath());
            // A missing title is replaced by one derived from the file path.
            if (libraryItem.getTitle() == null) {
                playlistJson.setTitle(LibraryUtil.getFileTitle(libraryItem.getPath()));
            } else {
                playlistJson.setTitle(libraryItem.getTitle());
            }
            playlistJson.setUrl(libraryItem.isUrl());
            playlistJson.setLibraryId(libraryItem.getLibraryid());
            playlistJson.setStatus(AamResultStatusUtil.getResultStatus(libraryItem.getResult_type(), libraryItem.getResult_id()));
        }
        return playlistJson;
    }

    /**
     * The audio profile is always copied. Input fields and audio setting capabilities are filled
     * only when an input is attached, and the capabilities depend on the source's device type.
     */
    public static BridgeJson bridgeToJson(AamDevSource aamDevSource) {
        BridgeJson bridge = new BridgeJson();
        bridge.setAudioProfile(aamDevSource.getAudioprofileid());

        if (aamDevSource.getAamDevSourceInput() != null) {
            bridge.setInputType(aamDevSource.getAamDevSourceInput().getTypeEnum());
            bridge.setInputGain(aamDevSource.getAamDevSourceInput().getGain());
            bridge.setMicPower(aamDevSource.getAamDevSourceInput().getMicpower());
            bridge.setBridge(aamDevSource.getAamDevSourceInput().getBridge());
            bridge.setMode(aamDevSource.getAamDevSourceInput().getModeEnum());
            bridge.setEchoCanceler(aamDevSource.getAamDevSourceInput().getEchocanceler());
            bridge.setAudioSettingCapabilities(DeviceUtil.getAudioSettingsCapabilities(aamDevSource.getAamDev().getTypeEnum()));
        }
        return bridge;
    }

    /**
     * Lists the input types offered for the device type along with whether each can supply mic
     * power. DIGITAL_INPUT is removed for a D3110 mk II on input 1. A null input list gives an
     * empty list.
     */
    public static void reloadBridge(SourceJson streamJsonResponse, BridgeJson bridge, AamDevSourceDao aamDevSourceDao, int inputNum) {
        List<NetspkEAamInputType> inputList = aamDevSourceDao.getInputs(streamJsonResponse.getDevice().getType());
        List<InputJson> inputJsonList;
        if (inputList != null) {
            inputJsonList = inputList.stream().map(i -> {
                // D3110 mk II - digital input is not offered for input 1
                if (NetspkEAamInputType.DIGITAL_INPUT.equals(i) &&
                        streamJsonResponse.getDevice().getType().equals(NetspkEAamDevType.D3110_MK_II) &&
                        inputNum == 1) {
                    // Returning null marks the entry, and the filter below removes it before the
                    // list is built.
                    return null;
                } else {
                    InputJson inputJson = new InputJson();
                    inputJson.setName(i);
                    inputJson.setMicPowerAvailable(aamDevSourceDao.getAvailablePower(i));
                    return inputJson;
                }
            }).filter(Objects::nonNull).toList();
        } else {
            inputJsonList = List.of();
        }
        bridge.setInputs(inputJsonList);
    }
}
