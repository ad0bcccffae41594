/*
 * Turns one page of stored event log rows into the admin event log response: each row becomes a
 * configuration, system or playback item, chosen by its type. Every item refers to the actor that
 * caused it and the thing it touched by "type-id" string keys. Once all items exist, the keys are
 * grouped by type and resolved in batches through the DAOs into display names, so each table is
 * queried at most once per page. The objects map is shared state: the configuration and session
 * builders first seed it with names taken from the log row itself. Names loaded from the database
 * are merged over those seeds afterwards, so the seeded names are a fallback only.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AbstractEventLogItem;
import com.dortedex.aam.admin.api.json.ConfigurationEventLogItem;
import com.dortedex.aam.admin.api.json.EventLogJson;
import com.dortedex.aam.admin.api.json.NamedEntity;
import com.dortedex.aam.admin.api.json.PlaybackEventLogItem;
import com.dortedex.aam.admin.api.json.SystemEventLogItem;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulerCalendar;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.db.model.sub.DbItfUpgradeHistory;
import com.dortedex.aam.admin.db.model.sub.EventLog;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.enums.AamGeneralResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.EventSeverity;
import com.dortedex.aam.admin.enums.PlaybackEventType;
import com.dortedex.aam.admin.enums.SystemEventType;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamTextProfileDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.EventLogDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.orm.dao.telephony.DbItfUpgradeHistoryDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.LibraryUtil;
import com.dortedex.aam.admin.util.usermanagement.UserUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.admin.model.sub.PsVirtAddr;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.enums.converter.DbitfEUpdateTypeConverter;
import cz.nn.common.spring.web.security.dao.SecRolesDao;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevHistoryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevScreeningType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamHistoryStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamConfigLogTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDevHistoryTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDevScreeningTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamHistoryStatusConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSourceCategoryConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSourceTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamStatusConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamUserEventConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring service whose dependencies all arrive through the constructor; the Slf4j logger is used
 * only when a configuration row's JSON payload cannot be parsed.
 */
@Slf4j
@Service
public class EventLogServiceImpl implements EventLogService {

    /**
     * Joins the numeric type and id into one key, e.g. type 5 and id 12 give "5-12"; keysToMap
     * splits on the same separator, so the two must stay in step.
     */
    private static final String KEY_SEPARATOR = "-";
    /**
     * Attributes of a configuration payload that may carry the object's display name;
     * prepareConfigurationItem scans them in this order, so when several are present the last one
     * found wins.
     */
    public static final List<String> NAME_ATTRS = List.of(
            "name",
            "descr",
            "username",
            "srcname"
    );
    /**
     * Configuration event kinds whose JSON payload describes the touched object, so its name can
     * be taken from the payload rather than only from a table lookup.
     */
    public static final List<NetspkEAamConfigLogType> OBJECT_IN_SPECIFIC = List.of(
            NetspkEAamConfigLogType.CREATE,
            NetspkEAamConfigLogType.UPDATE,
            NetspkEAamConfigLogType.DELETE,
            NetspkEAamConfigLogType.OPERATOR_INTERFACE_WEB_SOURCE_CREATE,
            NetspkEAamConfigLogType.OPERATOR_INTERFACE_PLAY_FILE_START,
            NetspkEAamConfigLogType.AGENDA_EVENT_START,
            NetspkEAamConfigLogType.AGENDA_EVENT_STOP,
            NetspkEAamConfigLogType.AGENDA_SOURCE_SET,
            NetspkEAamConfigLogType.AGENDA_SESSION_STOP,
            NetspkEAamConfigLogType.OPERATOR_INTERFACE_SHORTCUT_DELETE
    );
    /**
     * Payload attribute moved into the object's type once a name has been found in the same
     * payload.
     */
    public static final String TYPE_ATTR = "type";
    /**
     * Payload attribute holding a category id; it is resolved to the category's type name through
     * the category DAO.
     */
    public static final String CATEGORY_ATTR = "categoryid";

    /**
     * Source of the paged event rows; the remaining DAOs below are used only to resolve names,
     * plus the previous version for upgrade rows.
     */
    private final EventLogDao eventLogDao;
    private final DbItfUpgradeHistoryDao dbItfUpgradeHistoryDao;
    private final SecUsersDao secUsersDao;
    private final AamZoneDao aamZoneDao;
    private final AamDevDao aamDevDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final SipStackUsersDao sipStackUsersDao;
    private final AamUserDao aamUserDao;
    private final AamGroupDao aamGroupDao;

    private final PsVirtAddrDao psVirtAddrDao;
    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;
    private final SecRolesDao secRolesDao;
    private final AamTmplDao aamTmplDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamLibraryDao aamLibraryDao;
	private final UserManagementService userManagementService;
    private final AamTextProfileDao aamTextProfileDao;

    /**
     * Plain constructor injection; every dependency is stored in a final field and nothing is
     * looked up lazily.
     */
    public EventLogServiceImpl(final EventLogDao eventLogDao, DbItfUpgradeHistoryDao dbItfUpgradeHistoryDao,
             SecUsersDao secUsersDao, AamZoneDao aamZoneDao, AamDevDao aamDevDao,
             AamDevSourceDao aamDevSourceDao, DbItfSchedulersDao dbItfSchedulersDao,
             SipStackUsersDao sipStackUsersDao,  AamUserDao aamUserDao,  AamGroupDao aamGroupDao,
             PsVirtAddrDao psVirtAddrDao, DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao, SecRolesDao secRolesDao,
             AamTmplDao aamTmplDao, AamCategoryDao aamCategoryDao, AamLibraryDao aamLibraryDao, UserManagementService userManagementService,
             AamTextProfileDao aamTextProfileDao) {
        this.eventLogDao = eventLogDao;
        this.dbItfUpgradeHistoryDao = dbItfUpgradeHistoryDao;
        this.secUsersDao = secUsersDao;
        this.aamZoneDao = aamZoneDao;
        this.aamDevDao = aamDevDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.sipStackUsersDao = sipStackUsersDao;
        this.aamUserDao = aamUserDao;
        this.aamGroupDao = aamGroupDao;
        this.psVirtAddrDao = psVirtAddrDao;
        this.dbItfSchedulerCalendarDao = dbItfSchedulerCalendarDao;
        this.secRolesDao = secRolesDao;
        this.aamTmplDao = aamTmplDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamLibraryDao = aamLibraryDao;
		this.userManagementService = userManagementService;
        this.aamTextProfileDao = aamTextProfileDao;
    }

    /**
     * Items are built first and names resolved afterwards, because the batch lookups need every
     * key on the page.
     */
    @Override
    public EventLogJson getEventLogs(Pageable pageable) {
        EventLogJson result = new EventLogJson();
        List<AbstractEventLogItem> data = new ArrayList<>();
        // Rows come back already paged; the same Page is later handed to the response as its meta.
        Page<EventLog> eventLogs = this.eventLogDao.list(pageable);

        // Filled during the loop by the configuration and session builders with names read from
        // the rows, then completed by prepareObjects.
        Map<String, NamedEntity> objects = new HashMap<>();
        eventLogs.getContent().forEach(eventLog -> {
            // A row whose type is not listed here falls to default and adds nothing, so data can
            // hold fewer items than the page has rows.
            switch (eventLog.getType()) {
                case UPDATE:
                    data.add(prepareConfigurationItem(eventLog, objects));
                    break;
                case UPGRADE:
                    data.add(prepareUpgradeItem(eventLog));
                    break;
                case LOGIN:
                    data.add(prepareLoginItem(eventLog));
                    break;
                case DEVICE:
                    data.add(prepareDeviceItem(eventLog));
                    break;
                case SYSTEM:
                    data.add(prepareSystemItem(eventLog));
                    break;
                case SESSION:
                    data.add(prepareSessionItem(eventLog, objects));
                    break;
                case MULTICAST:
                    data.add(prepareMulticastItem(eventLog));
                    break;
                default:
                    break;
            }
        });

        result.setEvents(data);
        // putAll replaces seeded entries that share a key, so a name loaded from the database
        // beats one copied from the log; a seed survives only where the lookup returns no row for
        // that key.
        objects.putAll(prepareObjects(data));
        result.setObjects(objects);
        // Origins are resolved separately from objects because owner keys use session owner type
        // codes, not update type codes.
        result.setOrigins(prepareUsers(data));
        result.setMeta(eventLogs);
        return result;
    }

    /**
     * Shared copy step that every builder runs after setting its prefixed id; builders may then
     * override the object key or type it produced.
     */
    private static final BiConsumer<EventLog, AbstractEventLogItem> EVENT_LOG_TO_ITEM = (eventLog, item) -> {
        item.setTime(eventLog.getTime());
        item.setOriginKey(prepareKey(eventLog.getOwnerType(), eventLog.getOwnerId()));
        item.setObjectKey(prepareKey(eventLog.getObjectType(), eventLog.getObjectId()));
        // A type set by the caller beforehand is kept. prepareMulticastItem relies on this,
        // because for its rows the raw object type is a screening type code that must not be read
        // as an update type.
        if (item.getObjectType() == null && eventLog.getObjectType() != null) {
            item.setObjectType(new DbitfEUpdateTypeConverter().convertToEntityAttribute(eventLog.getObjectType()));
        }
    };

    /**
     * Returns null when the type or id is missing or the id is negative, e.g. (3, -1) gives null.
     * keysToMap skips null keys, so such an item gets no name entry.
     */
    private static String prepareKey(Integer type, Integer id) {
        if (type != null && id != null && id >= 0) {
            return type + KEY_SEPARATOR + id;
        }
        return null;
    }

    /**
     * Resolves origin keys to names for web users, schedulers and SIP users only; keys of any
     * other owner type stay without an entry.
     */
    private Map<String, NamedEntity> prepareUsers(List<AbstractEventLogItem> data) {
        Map<String, NamedEntity> result = new HashMap<>();
        Map<Integer, Set<Integer>> typeIdMap = keysToMap(data, AbstractEventLogItem::getOriginKey);
        if (typeIdMap.containsKey(NetspkEAamSessionOwnerType.WEB.getCode())) {
            // One batched query per owner type, covering the distinct ids found on this page.
            List<SecUsers> secUsers = this.secUsersDao.listByIds(typeIdMap.get(NetspkEAamSessionOwnerType.WEB.getCode()));
            // Keys are rebuilt from the loaded ids with the same type code, so they equal the
            // items' origin keys. Web user names come from UserUtil with the user management
            // service.
            secUsers.forEach(user -> result.put(
                    prepareKey(NetspkEAamSessionOwnerType.WEB.getCode(), user.getId()),
                    new NamedEntity(user.getId(), UserUtil.getFullName(user, userManagementService))
            ));
        }
        if (typeIdMap.containsKey(NetspkEAamSessionOwnerType.SCHEDULER.getCode())) {
            List<DbItfSchedulers> schedulers = this.dbItfSchedulersDao.listByIds(typeIdMap.get(NetspkEAamSessionOwnerType.SCHEDULER.getCode()));
            schedulers.forEach(scheduler -> result.put(
                    prepareKey(NetspkEAamSessionOwnerType.SCHEDULER.getCode(), scheduler.getId()),
                    new NamedEntity(scheduler.getId(), scheduler.getName())
            ));
        }
        if (typeIdMap.containsKey(NetspkEAamSessionOwnerType.SIP_USER.getCode())) {
            List<SipStackUsers> sipStackUsers = this.sipStackUsersDao.listByIds(typeIdMap.get(NetspkEAamSessionOwnerType.SIP_USER.getCode()));
            sipStackUsers.forEach(sipUser -> result.put(
                    prepareKey(NetspkEAamSessionOwnerType.SIP_USER.getCode(), sipUser.getId()),
                    new NamedEntity(sipUser.getId(), sipUser.getDescr(), sipUser.getTypeEnum().toString())
            ));
        }
        return result;
    }

    /**
     * Resolves object keys, grouped by update type, to named entities; each supported type gets
     * one batched DAO query, and a type without a branch here is left unresolved.
     */
    private Map<String, NamedEntity> prepareObjects(List<AbstractEventLogItem> data) {
        Map<String, NamedEntity> result = new HashMap<>();
        Map<Integer, Set<Integer>> typeIdMap = keysToMap(data, AbstractEventLogItem::getObjectKey);
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_ZONE.getCode())) {
            List<AamZone> zones = this.aamZoneDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_ZONE.getCode()));
            zones.forEach(zone -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_ZONE.getCode(), zone.getId()),
                    new NamedEntity(zone.getId(), zone.getName(), zone.getTypeEnum().toString())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_DEV.getCode())) {
            List<AamDev> devs = this.aamDevDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_DEV.getCode()));
            devs.forEach(dev -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_DEV.getCode(), dev.getId()),
                    new NamedEntity(dev.getId(), dev.getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_DEV_SOURCE.getCode())) {
            List<AamDevSource> sources = this.aamDevSourceDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_DEV_SOURCE.getCode()));
            // Sources are handled one by one because the disable flag needs an extra intercom
            // query per source that has an input.
            sources.forEach(source -> {
                // The flag stays null for sources without an input; otherwise it is true when the
                // source is used by an intercom or its input has no bridge set.
                Boolean disable = null;
                if (source.getAamDevSourceInput() != null) {
                    disable = this.aamDevSourceDao.isUsedByIntercom(source.getId()) || !source.getAamDevSourceInput().getBridge();
                }
                result.put(
                        prepareKey(DbitfEUpdateType.AAM_DEV_SOURCE.getCode(), source.getId()),
                        new NamedEntity(source.getId(), source.getName(), source.getTypeEnum().toString(),
                                source.getAamCategory().getTypeEnum().toString(), disable)
                );
            });
        }
        // Sites are not looked up: every site id on the page gets the fixed name "Site".
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_SITE.getCode())) {
            typeIdMap.get(DbitfEUpdateType.AAM_SITE.getCode()).forEach(id -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_SITE.getCode(), id),
                    new NamedEntity(id, "Site")
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_USER.getCode())) {
            List<AamUser> aamUsers = this.aamUserDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_USER.getCode()));
            aamUsers.forEach(user -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_USER.getCode(), user.getId()),
                    new NamedEntity(user.getId(), StringUtils.isBlank(user.getFullname()) ? user.getUsername() : user.getFullname())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_GROUP.getCode())) {
            List<AamGroup> aamGroups = this.aamGroupDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_GROUP.getCode()));
            aamGroups.forEach(user -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_GROUP.getCode(), user.getId()),
                    new NamedEntity(user.getId(), user.getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.SIP_STACK_CFG.getCode())) {
            // SIP stack configuration is matched by virtual address, so both the lookup and the
            // rebuilt key use virtaddr rather than a row id.
            List<PsVirtAddr> psVirtAddrs = this.psVirtAddrDao.listByVirts(typeIdMap.get(DbitfEUpdateType.SIP_STACK_CFG.getCode()));
            psVirtAddrs.forEach(addr -> result.put(
                    prepareKey(DbitfEUpdateType.SIP_STACK_CFG.getCode(), addr.getVirtaddr()),
                    new NamedEntity(addr.getVirtaddr(), addr.getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.SIP_STACK_USERS.getCode())) {
            List<SipStackUsers> sipStackUsers = this.sipStackUsersDao.listByIds(typeIdMap.get(DbitfEUpdateType.SIP_STACK_USERS.getCode()));
            sipStackUsers.forEach(sipUser -> result.put(
                    prepareKey(DbitfEUpdateType.SIP_STACK_USERS.getCode(), sipUser.getId()),
                    new NamedEntity(sipUser.getId(), sipUser.getDescr(), sipUser.getTypeEnum().toString())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.DB_ITF_SCHEDULERS.getCode())) {
            List<DbItfSchedulers> schedulers = this.dbItfSchedulersDao.listByIds(typeIdMap.get(DbitfEUpdateType.DB_ITF_SCHEDULERS.getCode()));
            schedulers.forEach(scheduler -> result.put(
                    prepareKey(DbitfEUpdateType.DB_ITF_SCHEDULERS.getCode(), scheduler.getId()),
                    new NamedEntity(scheduler.getId(), scheduler.getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR.getCode())) {
            List<DbItfSchedulerCalendar> events = this.dbItfSchedulerCalendarDao.listByIds(typeIdMap.get(DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR.getCode()));
            // A calendar event has no name of its own here; it is shown with the name of the
            // scheduler it belongs to.
            events.forEach(event -> result.put(
                    prepareKey(DbitfEUpdateType.DB_ITF_SCHEDULER_CALENDAR.getCode(), event.getId()),
                    new NamedEntity(event.getId(), event.getScheduler().getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.SEC_ROLES.getCode())) {
            List<SecRoles> roles = this.secRolesDao.listByIds(typeIdMap.get(DbitfEUpdateType.SEC_ROLES.getCode()));
            roles.forEach(role -> result.put(
                    prepareKey(DbitfEUpdateType.SEC_ROLES.getCode(), role.getId()),
                    new NamedEntity(role.getId(), role.getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_TMPL.getCode())) {
            List<AamTmpl> templates = this.aamTmplDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_TMPL.getCode()));
            templates.forEach(template -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_TMPL.getCode(), template.getId().intValue()),
                    new NamedEntity(template.getId().intValue(), template.getName())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_LIBRARY.getCode())) {
            List<AamLibrary> libraries = this.aamLibraryDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_LIBRARY.getCode()));
            libraries.forEach(library -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_LIBRARY.getCode(), library.getId()),
                    new NamedEntity(library.getId(), library.getName(),
                            null, library.getCategoryEnum().toString())
            ));
        }
        if (typeIdMap.containsKey(DbitfEUpdateType.AAM_TEXT_PROFILE.getCode())) {
            List<AamTextProfile> textProfiles = this.aamTextProfileDao.listByIds(typeIdMap.get(DbitfEUpdateType.AAM_TEXT_PROFILE.getCode()));
            textProfiles.forEach(textProfile -> result.put(
                    prepareKey(DbitfEUpdateType.AAM_TEXT_PROFILE.getCode(), textProfile.getId().intValue()),
                    new NamedEntity(textProfile.getId().intValue(), textProfile.getName())
            ));
        }
        return result;
    }

    /**
     * Groups distinct keys by type, e.g. "1-5", "1-7", "1-5" and "2-5" give {1: {5, 7}, 2: {5}}.
     * Duplicate keys collapse in the set, so each id is queried once.
     */
    private Map<Integer, Set<Integer>> keysToMap(List<AbstractEventLogItem> data,
                                                 Function<? super AbstractEventLogItem, String> keyProvider) {
        Set<String> userKeys = data.stream()
                .map(keyProvider)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Map<Integer, Set<Integer>> result = new HashMap<>();
        // Each key is assumed to be two integers joined by the separator, as prepareKey produces
        // them.
        userKeys.forEach(key -> {
            String[] parts = StringUtils.split(key, KEY_SEPARATOR);
            Integer type = Integer.parseInt(parts[0]);
            Integer id = Integer.parseInt(parts[1]);
            if (result.containsKey(type)) {
                result.get(type).add(id);
            } else {
                Set<Integer> ids = new HashSet<>();
                ids.add(id);
                result.put(type, ids);
            }
        });
        return result;
    }

    /**
     * Builds the item for a device screening row: start when the status is BEGIN, otherwise end
     * with multicast statistics.
     */
    private AbstractEventLogItem prepareMulticastItem(EventLog eventLog) {
        SystemEventLogItem result = new SystemEventLogItem();
        result.setId(EventType.DEVICE_SCREENING.getPrefix() + eventLog.getId());
        // Set before the shared copy step so the screening type is first mapped to an update type,
        // e.g. a ZONE screening becomes AAM_ZONE.
        result.setObjectType(devScreeningTypeToUpdateType(eventLog.getObjectType()));
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        // Replaces the key built from the raw screening code, so prepareObjects looks the id up in
        // the table matching the mapped type.
        result.setObjectKey(prepareKey(result.getObjectType().getCode(), eventLog.getObjectId()));
        NetspkEAamHistoryStatus status = new NetspkEAamHistoryStatusConverter().convertToEntityAttribute(eventLog.getStatus());
        if (status.equals(NetspkEAamHistoryStatus.BEGIN)) {
            result.setEvent(SystemEventType.SYSTEM_DIAGNOSTIC_START);
        } else {
            result.setEvent(SystemEventType.SYSTEM_DIAGNOSTIC_END);
            // Only the end event carries data: multicast group and port, device and failure
            // counts, and duration.
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("multicastAddress", eventLog.getMCastGroup());
            eventData.put("multicastPort", eventLog.getMCastPort());
            eventData.put("deviceCount", eventLog.getDevCount());
            eventData.put("failedCount", eventLog.getFailedCount());
            eventData.put("duration", eventLog.getDuration());
            result.setEventData(eventData);
        }
        return result;
    }

    /**
     * Maps DEV, SITE and ZONE screening targets to their update types; every other screening type
     * yields null.
     */
    private DbitfEUpdateType devScreeningTypeToUpdateType(Integer devScreenType) {
        DbitfEUpdateType result = null;
        NetspkEAamDevScreeningType type = new NetspkEAamDevScreeningTypeConverter().convertToEntityAttribute(devScreenType);
        switch (type) {
            case DEV -> result = DbitfEUpdateType.AAM_DEV;
            case SITE -> result = DbitfEUpdateType.AAM_SITE;
            case ZONE -> result = DbitfEUpdateType.AAM_ZONE;
            default -> {}
        }
        return result;
    }

    /**
     * Builds a status change item for a device; SIP history rows point at SIP stack users and
     * every other history type at devices.
     */
    private AbstractEventLogItem prepareDeviceItem(EventLog eventLog) {
        SystemEventLogItem result = new SystemEventLogItem();
        result.setId(EventType.DEVICE.getPrefix() + eventLog.getId());
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        NetspkEAamDevHistoryType deviceType = new NetspkEAamDevHistoryTypeConverter().convertToEntityAttribute(eventLog.getDeviceType());
        // Replaces the key set by the shared step, so the id is resolved against the SIP user or
        // device table instead of the row's object type.
        result.setObjectKey(prepareKey(deviceType.equals(NetspkEAamDevHistoryType.SIP)
                ? DbitfEUpdateType.SIP_STACK_USERS.getCode() : DbitfEUpdateType.AAM_DEV.getCode(),
                eventLog.getObjectId()));
        result.setObjectType(deviceType.equals(NetspkEAamDevHistoryType.SIP)
                ? DbitfEUpdateType.SIP_STACK_USERS : DbitfEUpdateType.AAM_DEV);
        NetspkEAamStatus status = new NetspkEAamStatusConverter().convertToEntityAttribute(eventLog.getStatus());
        result.setEvent(deviceType.equals(NetspkEAamDevHistoryType.SIP)
                ? SystemEventType.SYSTEM_SIP_STATUS : SystemEventType.SYSTEM_DEVICE_STATUS);
        // Only OFFLINE raises the severity to warning; other statuses leave the item's default
        // severity.
        if (status.equals(NetspkEAamStatus.OFFLINE)) {
            result.setSeverity(EventSeverity.WARNING);
        }
        Map<String, Object> eventData = new HashMap<>();
        // The status travels as the enum itself in the event data.
        eventData.put("status", status);
        result.setEventData(eventData);
        return result;
    }

    /**
     * Builds a playback item whose object is always the played source, named from the row when the
     * database lookup does not cover it.
     */
    private AbstractEventLogItem prepareSessionItem(EventLog eventLog, Map<String, NamedEntity> objects) {
        PlaybackEventLogItem result = new PlaybackEventLogItem();
        result.setId(EventType.SESSION.getPrefix() + eventLog.getId());
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        result.setObjectKey(prepareKey(DbitfEUpdateType.AAM_DEV_SOURCE.getCode(), eventLog.getSourceId()));
        result.setObjectType(DbitfEUpdateType.AAM_DEV_SOURCE);
        // The first row seen for a source seeds its name; later rows for the same source on the
        // page do not overwrite it.
        if (!objects.containsKey(result.getObjectKey())) {
            objects.put(result.getObjectKey(), new NamedEntity(eventLog.getSourceId(), eventLog.getSourceName()));
        }
        NetspkEAamHistoryStatus status = new NetspkEAamHistoryStatusConverter().convertToEntityAttribute(eventLog.getStatus());
        NetspkEAamSourceType sourceType = new NetspkEAamSourceTypeConverter().convertToEntityAttribute(eventLog.getSourceType());
        // With no category on the row, ANY is used, so isPaging then decides by source type and
        // owner alone.
        NetspkEAamSourceCategory category = eventLog.getSourceCategoryType() != null
                ? new NetspkEAamSourceCategoryConverter().convertToEntityAttribute(eventLog.getSourceCategoryType())
                : NetspkEAamSourceCategory.ANY;
        // BEGIN and END become paging or session events, READY becomes stream ready, and any other
        // status leaves the event unset.
        switch (status) {
            case BEGIN:
                if (isPaging(category, sourceType, eventLog.getOwnerType())) {
                    result.setEvent(PlaybackEventType.PAGING_START);
                } else {
                    result.setEvent(PlaybackEventType.SESSION_START);
                }
                break;
            case END:
                if (isPaging(category, sourceType, eventLog.getOwnerType())) {
                    result.setEvent(PlaybackEventType.PAGING_END);
                } else {
                    result.setEvent(PlaybackEventType.SESSION_END);
                }
                break;
            case READY:
                result.setEvent(PlaybackEventType.STREAM_READY);
                break;
            default:
                break;
        }
        if (eventLog.getFilePath() != null) {
            // The item name is the file title derived by LibraryUtil from the played file path.
            result.setItemName(LibraryUtil.getFileTitle(eventLog.getFilePath()));
        }
        AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(eventLog.getResultType(), eventLog.getResultId());
        // Any result other than OK marks the session as an error, whatever its status.
        if (!resultStatus.equals(AamGeneralResultStatus.OK)) {
            result.setSeverity(EventSeverity.ERROR);
        }
        return result;
    }

    /**
     * True when the category is PAGING or the source type is one of the listed types, and the
     * owner is neither a scheduler nor a queue. For example, an INPUT source started by a
     * scheduler gives false, so it is logged as a session and not as paging.
     */
    private boolean isPaging(NetspkEAamSourceCategory category, NetspkEAamSourceType sourceType, Integer ownerType) {
        List<NetspkEAamSourceType> pagingSources = List.of(
                NetspkEAamSourceType.WEB,
                NetspkEAamSourceType.PAGING,
                NetspkEAamSourceType.PAGING_2WAY,
                NetspkEAamSourceType.INPUT,
                NetspkEAamSourceType.PLAYLIST
        );
        return (category.equals(NetspkEAamSourceCategory.PAGING) || pagingSources.contains(sourceType))
                && !List.of(
                        NetspkEAamSessionOwnerType.SCHEDULER.getCode(),
                        NetspkEAamSessionOwnerType.QUEUE.getCode()
                ).contains(ownerType);
    }

    /**
     * Builds a start or stop item for the system itself. BEGIN means start; otherwise the result
     * status decides between a clean end and a crash.
     */
    private AbstractEventLogItem prepareSystemItem(EventLog eventLog) {
        SystemEventLogItem result = new SystemEventLogItem();
        result.setId(EventType.SYSTEM.getPrefix() + eventLog.getId());
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        NetspkEAamHistoryStatus status = new NetspkEAamHistoryStatusConverter().convertToEntityAttribute(eventLog.getStatus());
        if (status.equals(NetspkEAamHistoryStatus.BEGIN)) {
            result.setEvent(SystemEventType.SYSTEM_START);
        } else {
            AamResultStatus resultStatus = AamResultStatusUtil.getResultStatus(eventLog.getResultType(), eventLog.getResultId());
            if (!resultStatus.equals(AamGeneralResultStatus.OK)) {
                // A non-OK result at the end of a run is reported as a crash with error severity.
                result.setEvent(SystemEventType.SYSTEM_CRASH);
                result.setSeverity(EventSeverity.ERROR);
            } else {
                result.setEvent(SystemEventType.SYSTEM_END);
            }
        }
        return result;
    }

    /**
     * Only LOGIN maps to the login event; every other user event value is reported as logout.
     */
    private AbstractEventLogItem prepareLoginItem(EventLog eventLog) {
        SystemEventLogItem result = new SystemEventLogItem();
        result.setId(EventType.LOGIN.getPrefix() + eventLog.getId());
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        NetspkEAamUserEvent event = new NetspkEAamUserEventConverter().convertToEntityAttribute(eventLog.getEvent());
        result.setEvent(event.equals(NetspkEAamUserEvent.LOGIN) ? SystemEventType.SYSTEM_LOGIN : SystemEventType.SYSTEM_LOGOUT);
        return result;
    }

    /**
     * Builds an install or upgrade item; the new version is taken from the row's specific field as
     * stored.
     */
    private AbstractEventLogItem prepareUpgradeItem(EventLog eventLog) {
        SystemEventLogItem result = new SystemEventLogItem();
        result.setId(EventType.UPGRADE.getPrefix() + eventLog.getId());
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        // Looks for the upgrade record before this row's time. If there is one, the item is an
        // upgrade carrying old and new versions; if not, it is an install carrying only the new
        // version.
        Optional<DbItfUpgradeHistory> previousOpt = this.dbItfUpgradeHistoryDao.findPreviousVersion(eventLog.getTime());
        Map<String, String> eventData = new HashMap<>();
        eventData.put("new", eventLog.getSpecific());
        previousOpt.ifPresent(dbItfUpgradeHistory -> eventData.put("old", dbItfUpgradeHistory.getAppversion()));
        result.setEvent(previousOpt.isPresent() ? SystemEventType.SYSTEM_UPGRADE : SystemEventType.SYSTEM_INSTALL);
        result.setEventData(eventData);
        return result;
    }

    /**
     * Builds a configuration change item. Its event data is the row's JSON payload, minus the
     * attributes moved into the object's name, type and category.
     */
    private ConfigurationEventLogItem prepareConfigurationItem(EventLog eventLog, Map<String, NamedEntity> objects) {
        ConfigurationEventLogItem result = new ConfigurationEventLogItem();
        result.setId(EventType.UPDATE.getPrefix() + eventLog.getId());
        EVENT_LOG_TO_ITEM.accept(eventLog, result);
        Map<String, Object> specific = new HashMap<>();
        if (eventLog.getSpecific() != null) {
            // A payload that cannot be parsed is logged and treated as an empty map, so the item
            // then has no event data and no name from the payload.
            try {
                specific = new ObjectMapper().readValue(eventLog.getSpecific(), new TypeReference<>() {});
            } catch (JsonProcessingException e) {
                log.error(String.format("Failed to read specific value of aam_update_history item (%s).", eventLog.getId()));
            }
        }
        // The event kind must be set before the check below, which reads it back from the item.
        result.setEvent(new NetspkEAamConfigLogTypeConverter().convertToEntityAttribute(eventLog.getSpecificEvent()));
        // Names are taken from the payload only for the listed kinds, and only the first row on
        // the page for a given object key seeds the entry.
        if (OBJECT_IN_SPECIFIC.contains(result.getEvent()) && !objects.containsKey(result.getObjectKey())) {
            Map<String, Object> finalSpecific = specific;
            NamedEntity object = new NamedEntity();
            // Every listed attribute that is present and non-null overwrites the name and is
            // removed. With both "name" and "descr" present, the name ends up as the "descr" value
            // and neither stays in the event data.
            NAME_ATTRS.forEach(attr -> {
                if (finalSpecific.containsKey(attr) && finalSpecific.get(attr) != null) {
                    object.setName(finalSpecific.get(attr).toString());
                    finalSpecific.remove(attr);
                    objects.put(result.getObjectKey(), object);
                }
            });
            // Type and category are moved out of the payload only when a name was found; otherwise
            // they stay in the event data.
            if (object.getName() != null) {
                if (specific.containsKey(TYPE_ATTR)) {
                    object.setType(specific.get(TYPE_ATTR).toString());
                    specific.remove(TYPE_ATTR);
                }
                if (specific.containsKey(CATEGORY_ATTR)) {
                    // The category id may arrive as a number or a string, so it is read through
                    // toString into a Long; an unknown id sets no category, but the attribute is
                    // still removed.
                    Optional<AamCategory> aamCategoryOpt = this.aamCategoryDao.findById(Long.valueOf(specific.get(CATEGORY_ATTR).toString()));
                    aamCategoryOpt.ifPresent(aamCategory -> object.setCategory(aamCategory.getTypeEnum().name()));
                    specific.remove(CATEGORY_ATTR);
                }
                // Stores the entry again so it holds the type and category set after the name
                // loop.
                objects.put(result.getObjectKey(), object);
            }
        }
        // What is left of the payload after removals becomes the event data shown with the item.
        result.setEventData(specific);
        return result;
    }

    /**
     * Prefixes for item ids, so items of different kinds with the same row id stay distinct; row
     * 42 becomes "ses_42" as a session and "upd_42" as a configuration change.
     */
    @Getter
    enum EventType {
        UPDATE("upd_"),
        SYSTEM("sys_"),
        DEVICE("dev_"),
        DEVICE_SCREENING("devs_"),
        SESSION("ses_"),
        LOGIN("log_"),
        UPGRADE("upg_");
        private final String prefix;

        EventType(String prefix) {
            this.prefix = prefix;
        }
    }
}
