/*
 * Wraps controller methods marked with ConfigurationLog or CommonConfigurationLog, runs them, and
 * then writes one AamUpdateHistory audit row for the insert, delete or update they performed. Both
 * annotations are first copied into a ConfigurationLogData holder, so a single path in logData
 * serves both. Depending on the event, the affected object is captured before or after the call.
 * It is found through path-variable ids, a MAC path variable, a client id string, the request body
 * or the return value. That object yields the logged object id and a JSON "specific" summary of
 * selected attributes, and updates also get tags built from the request's changed fields. Nothing
 * is written when no user id can be resolved.
 */
package com.dortedex.aam.admin.aspect;

import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.BridgeJson;
import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamUpdateHistory;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.operationalapi.targets.TargetType;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSessionDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTextProfileDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.AamTmplSetDao;
import com.dortedex.aam.admin.orm.dao.AamUpdateHistoryDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulerCalendarDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackUsersDao;
import com.dortedex.aam.admin.util.EventLoggerUtil;
import com.dortedex.aam.admin.util.RequestUtils;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;
import com.dortedex.aam.admin.validation.annotation.MACAddress;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.admin.annotation.CommonConfigurationLog;
import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.security.SimpleUserDetails;
import cz.nn.common.spring.web.security.dao.SecRolesDao;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamConfigLogTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDevTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamSourceTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamZoneTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.SipStackEUserTypeConverter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonMergePatch;
import javax.json.JsonObject;
import javax.json.JsonPatch;
import javax.json.JsonValue;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

@Component
@Aspect
@RequiredArgsConstructor
@Slf4j
public class ConfigurationLogAspect {

    /**
     * Used two ways: getFieldValue splits on it to walk nested fields ("a.b" reads field b of
     * field a), and specificDataToString splits on it to nest keys one level deep in the JSON.
     */
    public static final String SEPARATOR_CHAR = ".";

    /**
     * Read only when the digest flag is set, to add the client IP address under the "origin" key.
     */
    private final HttpServletRequest request;

    private final AamUserDao aamUserDao;

    private final AamUpdateHistoryDao aamUpdateHistoryDao;

    private final AamSiteDao aamSiteDao;

    private final AamZoneDao aamZoneDao;

    private final AamPropSourceDao aamPropSourceDao;

    private final SecRolesDao secRolesDao;

    private final AamGroupDao aamGroupDao;

    private final AamDevDao aamDevDao;

    private final AamDevSinkDao aamDevSinkDao;

    private final AamDevSourceDao aamDevSourceDao;

    private final PsVirtAddrDao psVirtAddrDao;

    private final SipStackUsersDao sipStackUsersDao;

    private final DbItfSchedulersDao dbItfSchedulersDao;

    private final DbItfSchedulerCalendarDao dbItfSchedulerCalendarDao;

    private final AamTmplDao aamTmplDao;

    private final AamTmplSetDao aamTmplSetDao;

    private final AamLibraryDao aamLibraryDao;

    private final AamTextProfileDao aamTextProfileDao;

    private final AamSessionDao aamSessionDao;

    @Pointcut("@annotation(com.dortedex.aam.admin.annotation.ConfigurationLog))")
    public void annotated() {
    }

    /**
     * Same matching for CommonConfigurationLog, which is handled by the second log overload.
     */
    @Pointcut("@annotation(cz.nn.admin.annotation.CommonConfigurationLog))")
    public void annotatedCommon() {
    }

    @Around("annotated() && @annotation(annotation)")
    public Object log(final ProceedingJoinPoint joinPoint, final ConfigurationLog annotation) throws Throwable {
        // The holder constructor copies every annotation attribute, so later steps never touch the
        // annotation directly.
        return logData(joinPoint, new ConfigurationLogData(annotation));
    }

    @Around("annotatedCommon() && @annotation(annotation)")
    public Object log(final ProceedingJoinPoint joinPoint, final CommonConfigurationLog annotation) throws Throwable {
        // The CommonConfigurationLog constructor also maps an UNKNOWN type to AAM_SITE and turns a
        // numeric event code into the enum.
        return logData(joinPoint, new ConfigurationLogData(annotation));
    }

    /**
     * Captures the affected object, runs the target, picks the object again where the event calls
     * for it, resolves the acting user, and dispatches to the insert, delete or update writer. The
     * target's return value is always passed back unchanged.
     */
    private Object logData(final ProceedingJoinPoint joinPoint, final ConfigurationLogData annotation) throws Throwable {
        // Stays empty for a plain insert until the target has returned, because only then is the
        // new id known.
        Optional<?> specificObject = Optional.empty();
        // Deletes are resolved before proceeding, while the object can still be looked up by the
        // id in the arguments. Body-based capture also happens here because it only reads the
        // arguments.
        if (Objects.equals(DbitfEUpdateEvent.DELETE, annotation.getValue()) || annotation.isSpecificBody()) {
            specificObject = getSpecificObjectOpt(joinPoint, annotation);
        }
        // If the target throws, the exception propagates from this point and no history row is
        // written.
        final Object returnValue = joinPoint.proceed();
        // specificReturn takes priority over everything captured earlier: the unwrapped return
        // value becomes the specific object.
        if (annotation.isSpecificReturn()) {
            specificObject = Optional.of(getReturnValueData(returnValue));
        } else if (DbitfEUpdateEvent.INSERT.equals(annotation.getValue()) && annotation.getIdentityField().isBlank()) {
            specificObject = getSpecificObjectOpt(Integer.parseInt(returnValue.toString()), joinPoint, annotation);
        } else if (Objects.equals(DbitfEUpdateEvent.UPDATE, annotation.getValue())) {
            specificObject = getSpecificObjectOpt(joinPoint, annotation);
        }
        // digest selects the Spring Security principal; otherwise the logged-in AamUser is looked
        // up.
        Integer secUserId = getSecUserId(annotation.isDigest());
        // Without a resolvable user the call still succeeds, but it leaves no audit record.
        if (secUserId != null) {
            switch (annotation.getValue()) {
                case INSERT:
                    logInsert(returnValue, joinPoint, secUserId, annotation, specificObject);
                    break;
                case DELETE:
                    logDelete(joinPoint, secUserId, annotation, specificObject);
                    break;
                case UPDATE:
                    logUpdate(joinPoint, secUserId, annotation, specificObject);
                    break;
                // Events other than INSERT, DELETE and UPDATE are run but not logged.
                default:
                    break;
            }

        }
        return returnValue;
    }

    /**
     * In digest mode the principal is cast to SimpleUserDetails, and a different principal type
     * would throw ClassCastException. Otherwise it returns the secuserid of the user found by
     * OauthPermissionUtil, or null when none is found.
     */
    private Integer getSecUserId(boolean digest) {
        if (digest) {
            return ((SimpleUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getId();
        }
        Optional<AamUser> aamUserOpt = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        if (aamUserOpt.isPresent()) {
            return aamUserOpt.get().getSecuserid();
        }
        return null;
    }

    /**
     * Builds a flat string map from three sources: attributes of the captured object, named method
     * arguments, and the client IP in digest mode. The map is then serialized to JSON. The result
     * is null when the map is empty or when any step throws; the error is only logged, so logging
     * never fails the request here.
     */
    private String prepareSpecificData(final JoinPoint joinPoint, final ConfigurationLogData annotation, final Optional<?> objectOpt) {
        String specific = null;
        final Map<String, String> data = new HashMap<>();
        try {
            // Attributes are read only when an object was captured; with an empty Optional the
            // attribute part is skipped, and the parameter names and origin can still fill the
            // map.
            if ((annotation.getSpecificAttributes().length > 0) && objectOpt.isPresent()) {
                for (String attr : annotation.getSpecificAttributes()) {
                    String value = getFieldValue(objectOpt.get(), attr);
                    // With specificAttributesIgnoreNull off, a missing value is stored as null and
                    // appears as a JSON null.
                    if ((!annotation.isSpecificAttributesIgnoreNull()) || value != null) {
                        // A numeric "type" attribute is shown as its enum constant instead of the
                        // raw code. Codes of types without a converter stay as digits.
                        if (attr.equals("type") && StringUtils.isNumeric(value)) {
                            value = getTypeEnum(joinPoint, annotation, value);
                        }
                        // Keys are lower-cased. With unwrap, "aamDevSourceInput.bridge" becomes
                        // "bridge"; without it, the dotted key is kept and later nested as
                        // {"aamdevsourceinput":{"bridge":...}}.
                        String key = attr.toLowerCase();
                        if (annotation.isSpecificAttributesUnwrap() && key.contains(SEPARATOR_CHAR)) {
                            key = StringUtils.substringAfterLast(key, SEPARATOR_CHAR);
                        }
                        data.put(key, value);
                    }
                }
            }
            // Parameters are matched by their reflective names. When the class lacks parameter
            // metadata, Java reports names such as arg0, and the configured names will not match.
            if (annotation.getSpecificParamNames().length > 0) {
                final MethodSignature methodSignature = (MethodSignature) joinPoint.getStaticPart().getSignature();
                for (int i = 0; i < methodSignature.getMethod().getParameters().length; i++) {
                    final Parameter parameter = methodSignature.getMethod().getParameters()[i];
                    if (Arrays.stream(annotation.getSpecificParamNames()).anyMatch(name -> name.equals(parameter.getName()))) {
                        // The index into getArgs lines up with getParameters, so each matching
                        // parameter logs its own argument's text.
                        data.put(parameter.getName(), joinPoint.getArgs()[i].toString());
                    }
                }
            }
            if (annotation.isDigest()) {
                data.put("origin", RequestUtils.getClientIpAddress(request));
            }
            if (!data.isEmpty()) {
                specific = specificDataToString(data);
            }
        } catch (Exception e) {
            log.error("Unable to get specific data.", e);
        }
        return specific;
    }

    /**
     * Chooses a code-to-enum converter from the resolved update type. For any type outside the
     * four listed, the value is returned unchanged. Integer.parseInt throws on digit strings
     * beyond int range, which the caller's catch absorbs.
     */
    private String getTypeEnum(JoinPoint joinPoint, ConfigurationLogData annotation, String value) {
        EnumConverterBase<?> converter = null;
        switch (getUpdateType(joinPoint, annotation)) {
            case AAM_DEV_SOURCE:
                converter = new NetspkEAamSourceTypeConverter();
                break;
            case AAM_ZONE:
                converter = new NetspkEAamZoneTypeConverter();
                break;
            case AAM_DEV:
                converter = new NetspkEAamDevTypeConverter();
                break;
            case SIP_STACK_USERS:
                converter = new SipStackEUserTypeConverter();
                break;
            default:
                break;
        }
        return converter != null ? converter.convertToEntityAttribute(Integer.parseInt(value)).toString() : value;
    }

    /**
     * Serializes the data to JSON, nesting dotted keys one level deep.
     */
    private String specificDataToString(final Map<String, String> data) throws JsonProcessingException {
        // Example: {"name":"x","zone.id":"5"} becomes {"name":"x","zone":{"id":"5"}}. Only the
        // first two segments are used, so "a.b.c" is stored under a → b and c is dropped. Keys
        // sharing a first segment are merged into the same inner map.
        final Map<String, Object> newData = new HashMap<>();
        data.keySet().forEach(key -> {
            if (key.contains(SEPARATOR_CHAR)) {
                String[] keys = StringUtils.split(key, SEPARATOR_CHAR);
                if (newData.containsKey(keys[0])) {
                    ((Map<String, String>) newData.get(keys[0])).put(keys[1], data.get(key));
                } else {
                    Map<String, String> value = new HashMap<>();
                    value.put(keys[1], data.get(key));
                    newData.put(keys[0], value);
                }
            } else {
                newData.put(key, data.get(key));
            }
        });
        // A HashMap is serialized, so the order of keys in the stored JSON is not fixed.
        return new ObjectMapper().writeValueAsString(newData);
    }

    /**
     * Uses the id from the return value when there is one. A null return with type AAM_SITE logs
     * the site id; any other null return leaves objectid unset.
     */
    private void logInsert(final Object returnValue, final JoinPoint joinPoint, final Integer secUserId, final ConfigurationLogData annotation,
                           final Optional<?> specificOpt) {
        final AamUpdateHistory aamUpdateHistory = prepareAamUpdateHistoryItem(secUserId, joinPoint, annotation);
        if (returnValue != null) {
            Integer id = getIdFromReturnValue(returnValue, annotation);
            aamUpdateHistory.setObjectid(id);
        } else if (annotation.getType().equals(DbitfEUpdateType.AAM_SITE)) {
            aamUpdateHistory.setObjectid(aamUpdateHistory.getSiteid());
        }
        aamUpdateHistory.setSpecific(prepareSpecificData(joinPoint, annotation, specificOpt));
        // Only the first configured event type is used; further entries are ignored. CREATE is the
        // default.
        if (annotation.getSpecificEventType().length > 0) {
            aamUpdateHistory.setSpecificevent(annotation.getSpecificEventType()[0].getCode());
        } else {
            aamUpdateHistory.setSpecificevent(NetspkEAamConfigLogType.CREATE.getCode());
        }
        aamUpdateHistoryDao.save(aamUpdateHistory);
    }

    /**
     * The object id comes from the object captured before the call, or from path variables,
     * because the row may be gone afterward.
     */
    private void logDelete(final JoinPoint joinPoint, final Integer secUserId, final ConfigurationLogData annotation,
                           final Optional<?> specificOpt) {
        final AamUpdateHistory aamUpdateHistory = prepareAamUpdateHistoryItem(secUserId, joinPoint, annotation);
        fillObjectId(aamUpdateHistory, joinPoint, annotation, specificOpt);
        aamUpdateHistory.setSpecific(prepareSpecificData(joinPoint, annotation, specificOpt));
        // The first configured event type overrides the default DELETE, just as for inserts.
        if (annotation.getSpecificEventType().length > 0) {
            aamUpdateHistory.setSpecificevent(annotation.getSpecificEventType()[0].getCode());
        } else {
            aamUpdateHistory.setSpecificevent(NetspkEAamConfigLogType.DELETE.getCode());
        }
        aamUpdateHistoryDao.save(aamUpdateHistory);
    }

    /**
     * Unlike the insert and delete writers, it replaces the default tags with values computed from
     * the changed fields. For device sources without an explicit event type, it may also refine
     * UPDATE into CREATE or DELETE.
     */
    private void logUpdate(final JoinPoint joinPoint, final Integer secUserId, final ConfigurationLogData annotation,
                           final Optional<?> specificOpt) throws JsonProcessingException {
        final AamUpdateHistory aamUpdateHistory = prepareAamUpdateHistoryItem(secUserId, joinPoint, annotation);
        // Must run before expandSpecificEvent, which loads the device source by the objectid set
        // here.
        fillObjectId(aamUpdateHistory, joinPoint, annotation, specificOpt);

        aamUpdateHistory.setSpecific(prepareSpecificData(joinPoint, annotation, specificOpt));

        if (annotation.getSpecificEventType().length > 0) {
            aamUpdateHistory.setSpecificevent(annotation.getSpecificEventType()[0].getCode());
        } else {
            aamUpdateHistory.setSpecificevent(NetspkEAamConfigLogType.UPDATE.getCode());
            // Refinement applies only when no explicit event type was given, so a configured type
            // is never overwritten.
            if (DbitfEUpdateType.AAM_DEV_SOURCE.equals(annotation.getType())) {
                expandSpecificEvent(joinPoint, aamUpdateHistory);
            }
        }
        // Tags depend on the resolved update type and on the names of the fields the request
        // changed. An empty set is passed when no recognised body argument exists.
        Set<String> dirtyFields = getRequestBodyDirtyFields(joinPoint);
        aamUpdateHistory.setTags(EventLoggerUtil.prepareConfigurationTags(getUpdateType(joinPoint, annotation), dirtyFields));
        aamUpdateHistoryDao.save(aamUpdateHistory);
    }

    /**
     * Decides the event for a device-source update. A mergeSource call whose patch has no "bridge"
     * key, or has one whose bridge value is null, stays UPDATE. Otherwise the event follows the
     * stored input's bridge flag as it stands after the update: false gives DELETE, true gives
     * CREATE. When there is no input, the event stays UPDATE.
     */
    private void expandSpecificEvent(final JoinPoint joinPoint, final AamUpdateHistory aamUpdateHistory) throws JsonProcessingException {
        boolean specificUpdated = false;
        // The method is recognised by "mergeSource" in its signature text, and the merge patch is
        // taken from the second argument (index 1).
        if (joinPoint.getSignature().toString().contains("mergeSource")) {
            JsonMergePatch jsonMergePatch = (JsonMergePatch) Arrays.stream(joinPoint.getArgs()).toList().get(1);
            ObjectMapper objectMapper = new ObjectMapper();
            JsonObject jsonObject = jsonMergePatch.toJsonValue().asJsonObject();
            if (jsonObject.get("bridge") != null) {
                // The "bridge" value is reparsed from its JSON text into BridgeJson, so that the
                // inner bridge property can be tested for null.
                BridgeJson bridgeJson = objectMapper.readValue(jsonObject.get("bridge").toString(), BridgeJson.class);
                specificUpdated = bridgeJson.getBridge() == null;
            } else {
                specificUpdated = true;
            }
        }
        // This runs after the target has proceeded, so it reads the device source as the update
        // left it.
        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(aamUpdateHistory.getObjectid());
        if (aamDevSource.getAamDevSourceInput() != null && !aamDevSource.getAamDevSourceInput().getBridge()) {
            aamUpdateHistory.setSpecificevent(NetspkEAamConfigLogType.DELETE.getCode());
        } else if (aamDevSource.getAamDevSourceInput() != null) {
            aamUpdateHistory.setSpecificevent(NetspkEAamConfigLogType.CREATE.getCode());
        }
        if (specificUpdated) {
            aamUpdateHistory.setSpecificevent(NetspkEAamConfigLogType.UPDATE.getCode());
        }
    }

    /**
     * Sites are logged under the site id set in prepareAamUpdateHistoryItem. Zones that carry
     * their id in the specific object read it from there, or keep 0 if nothing was captured. Every
     * other type goes through getObjectId.
     */
    private void fillObjectId(final AamUpdateHistory aamUpdateHistory, final JoinPoint joinPoint, final ConfigurationLogData annotation,
                              final Optional<?> specificOpt) {
        if (getUpdateType(joinPoint, annotation).equals(DbitfEUpdateType.AAM_SITE)) {
            aamUpdateHistory.setObjectid(aamUpdateHistory.getSiteid());
        } else {
            Integer id = 0;
            if (annotation.getType().equals(DbitfEUpdateType.AAM_ZONE) && annotation.isIdentityInSpecific()) {
                if (specificOpt.isPresent()) {
                    id = getIdFromReturnValue(specificOpt.get(), annotation);
                }
            } else {
                id = getObjectId(joinPoint, annotation, specificOpt);
            }
            aamUpdateHistory.setObjectid(id);
        }
    }

    /**
     * Prefers the id inside the captured object when identityInSpecific is set. Otherwise it takes
     * path-variable ids in parameter order and indexes them with identityPathIndex; for example,
     * ids [5,7] with index 1 give 7. An index past the end throws ArrayIndexOutOfBoundsException.
     */
    private Integer getObjectId(final JoinPoint joinPoint, final ConfigurationLogData annotation, final Optional<?> specificOpt) {
        if (annotation.isIdentityInSpecific() && specificOpt.isPresent()) {
            return getIdFromReturnValue(specificOpt.get(), annotation);
        }
        return getIdsFromArgs(joinPoint, annotation)[annotation.getIdentityPathIndex()];
    }

    /**
     * Fills the fields common to every event: the private leader site's id, the object type (with
     * sinks logged as AAM_DEV), the event, owner type WEB, the acting user, the current local time
     * and tags 0. The writers add the object id, the specific JSON and the specific event.
     */
    private AamUpdateHistory prepareAamUpdateHistoryItem(final Integer secUserId, final JoinPoint joinPoint, final ConfigurationLogData annotation) {
        final AamUpdateHistory aamUpdateHistory = new AamUpdateHistory();
        aamUpdateHistory.setSiteid(aamSiteDao.getPrivateLeaderSite().getId());
        DbitfEUpdateType objectType = getUpdateType(joinPoint, annotation);
        // sink changes are recorded against the owning device
        aamUpdateHistory.setObjectTypeEnum(objectType != DbitfEUpdateType.AAM_DEV_SINK ? objectType : DbitfEUpdateType.AAM_DEV);

        aamUpdateHistory.setEventEnum(annotation.getValue());
        aamUpdateHistory.setOwnerTypeEnum(NetspkEAamSessionOwnerType.WEB);
        aamUpdateHistory.setOwnerid(secUserId);
        aamUpdateHistory.setTime(LocalDateTime.now());
        aamUpdateHistory.setTags(0);
        return aamUpdateHistory;
    }

    /**
     * The outer array has one entry per declared parameter, in the same order as getArgs. The
     * callers below rely on this to pair each argument with its annotations.
     */
    private Annotation[][] methodParameterAnnotations(final JoinPoint joinPoint) {
        final MethodSignature methodSignature = (MethodSignature) joinPoint.getStaticPart().getSignature();
        final Method method = methodSignature.getMethod();
        return method.getParameterAnnotations();
    }

    private Annotation[] methodAnnotations(final JoinPoint joinPoint) {
        final MethodSignature methodSignature = (MethodSignature) joinPoint.getStaticPart().getSignature();
        final Method method = methodSignature.getMethod();
        return method.getDeclaredAnnotations();
    }

    /**
     * SingleWrapper results are unwrapped first. With identityField set, the field is read through
     * getFieldValue, so dotted paths and map keys work. A missing field or an access failure is
     * logged and yields 0. A field that exists but holds null makes parseInt throw, and this
     * method does not catch that.
     */
    private int getIdFromReturnValue(final Object returnValue, final ConfigurationLogData annotation) {
        final Object object = getReturnValueData(returnValue);
        // Without an identityField, the unwrapped value is parsed as the id exactly as it stands.
        if (annotation.getIdentityField().isBlank()) {
            // For example, a return of 17 gives id 17.
            return Integer.parseInt(object.toString());
        }
        try {
            return Integer.parseInt(getFieldValue(object, annotation.getIdentityField()));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            log.warn("Unable to find id after insert operation.", e);
        }
        return 0;
    }

    /**
     * Any other value, including null, is returned unchanged.
     */
    private Object getReturnValueData(final Object returnValue) {
        if (returnValue instanceof SingleWrapper) {
            SingleWrapper wrapped = (SingleWrapper) returnValue;
            return wrapped.getData();
        }
        return returnValue;
    }

    private Integer[] getIdsFromArgs(final JoinPoint joinPoint, final ConfigurationLogData annotation) {
        List<Integer> ids = new ArrayList<>();
        final Object[] arguments = joinPoint.getArgs();
        Annotation[][] argAnnotations = methodParameterAnnotations(joinPoint);
        for (int i = 0; i < arguments.length; i++) {
            if (annotation.isIdentityInBody()) {
                if (Arrays.stream(argAnnotations[i]).anyMatch(RequestBody.class::isInstance)) {
                    ids.add(getIdFromReturnValue(arguments[i], annotation));
                }
            } else {
                if (arguments[i] instanceof Integer arg && Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance)) {
                    ids.add(arg);
                }
                if (arguments[i] instanceof Long arg && Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance)) {
                    // intValue keeps only the low 32 bits, so a Long outside int range yields a
                    // different number.
                    ids.add(arg.intValue());
                }
                // A numeric String too long for an int makes Integer.valueOf throw
                // NumberFormatException.
                if (arguments[i] instanceof String arg && (StringUtils.isNumeric(arg) && Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance))) {
                    ids.add(Integer.valueOf(arg));
                }
                // prefixed ids such as "xxx_123" carry the numeric id after the underscore
                if (arguments[i] instanceof String arg && (arg.contains("_") && !StringUtils.isNumeric(arg) && Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance))) {
                    String idAfter = StringUtils.substringAfter(arg, "_");
                    if (StringUtils.isNumeric(idAfter)) {
                        ids.add(Integer.valueOf(idAfter));
                    }
                }
            }
        }
        return ids.toArray(Integer[]::new);
    }

    private Object getRequestBody(final JoinPoint joinPoint) {
        final Object[] arguments = joinPoint.getArgs();
        Annotation[][] argAnnotations = methodParameterAnnotations(joinPoint);
        for (int i = 0; i < arguments.length; i++) {
            if (Arrays.stream(argAnnotations[i]).anyMatch(RequestBody.class::isInstance)) {
                if (arguments[i] instanceof JsonMergePatch jsonMergePatch) {
                    return jsonMergePatch.toJsonValue().asJsonObject();
                } else {
                    return arguments[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns the first String path variable, numeric or not; it is used as a zone client id when
     * no numeric id was found.
     */
    private String getCustomId(final JoinPoint joinPoint) {
        final Object[] arguments = joinPoint.getArgs();
        Annotation[][] argAnnotations = methodParameterAnnotations(joinPoint);
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof String arg && Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance)) {
                return arg;
            }
        }
        return null;
    }

    private String getMacFromArgs(final JoinPoint joinPoint) {
        final Object[] arguments = joinPoint.getArgs();
        Annotation[][] argAnnotations = methodParameterAnnotations(joinPoint);
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof String arg && (Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance) && Arrays.stream(argAnnotations[i]).anyMatch(MACAddress.class::isInstance))) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Collects the names of changed fields from whichever body argument exists. If several body
     * arguments match, the last one processed wins. Merge patches give their top-level keys, JSON
     * patches give the first segment of each path, and DirtyFieldJson reports its own set.
     */
    private Set<String> getRequestBodyDirtyFields(final JoinPoint joinPoint) {
        final Object[] arguments = joinPoint.getArgs();
        Set<String> dirtyFields = new HashSet<>();

        for (Object arg : arguments) {
            if (arg instanceof DirtyFieldJson dirtyFieldJson) {
                dirtyFields = dirtyFieldJson.getDirtyFields();
            } else if (arg instanceof JsonMergePatch mergePatch) {
                // When the merge patch cannot be parsed, a warning is logged and the set found so
                // far is kept.
                try {
                    Map<String, ?> body = new ObjectMapper().readValue(mergePatch.toJsonValue().toString().getBytes(),
                            new TypeReference<Map<String, ?>>() {
                            });
                    dirtyFields = body.keySet();
                } catch (IOException e) {
                    log.warn("Unable to parse request body for merge request.", e);
                }
            } else if (arg instanceof JsonPatch jsonPatch) {
                JsonArray array = jsonPatch.toJsonArray();
                Set<String> fields = new HashSet<>();
                // The field is the first path segment: "/name/0" gives "name". A single-segment
                // path such as "/name" also gives "name".
                array.forEach(value -> fields.add(StringUtils.substringBefore(
                        StringUtils.substringAfter(((JsonObject) value).getString("path"), "/"), "/")));
                dirtyFields = fields;
            }
        }
        return dirtyFields;
    }

    /**
     * Three lookup modes. A HashMap, such as the map built from the request body, is read by the
     * whole key without splitting. A JsonObject is also read by the whole key, and its JSON text
     * is returned, so a string value keeps its quotes. Any other object is walked field by field
     * along the dotted path, and a missing field gives null.
     */
    private String getFieldValue(final Object object, final String value) throws NoSuchFieldException, IllegalAccessException {
        if (object instanceof HashMap) {
            HashMap objectMap = (HashMap) object;
            return objectMap.get(value) != null ? (objectMap.get(value)).toString() : null;
        }
        String[] values = StringUtils.split(value, SEPARATOR_CHAR);
        Object subObject = object;
        if (subObject instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) subObject;
            return jsonObject.containsKey(value) ? jsonObject.get(value).toString() : null;
        }
        for (String val : values) {
            Field field = findField(subObject.getClass(), val);
            if (field == null) {
                return null;
            }
            // setAccessible is needed because entity fields are usually private and field.get
            // would otherwise fail.
            field.setAccessible(true);
            subObject = field.get(subObject);
        }
        return subObject != null ? subObject.toString() : null;
    }

    /**
     * Searches the class and then each superclass in turn. It returns null after the top of the
     * hierarchy and never lets NoSuchFieldException escape.
     */
    private Field findField(final Class<?> objectClass, final String value) throws NoSuchFieldException {
        try {
            return objectClass.getDeclaredField(value);
        } catch (NoSuchFieldException ex) {
            return objectClass.getSuperclass() != null ? findField(objectClass.getSuperclass(), value) : null;
        }
    }

    /**
     * Tries several sources in a fixed order and returns the first that applies: the request body
     * when specificBody is set, a device found by its MAC path variable (non-digest AAM_DEV only),
     * a load by path-variable id, and for zones a client id string. Otherwise it returns empty.
     */
    private Optional<?> getSpecificObjectOpt(final JoinPoint joinPoint, final ConfigurationLogData annotation) throws NoSuchFieldException,
            IllegalAccessException {
        if (annotation.isSpecificBody()) {
            Object requestBody = getRequestBody(joinPoint);
            if (requestBody != null) {
                return getSpecificFromRequestBody(annotation, requestBody);
            }
        }
        if (getUpdateType(joinPoint, annotation).equals(DbitfEUpdateType.AAM_DEV) && !annotation.isDigest()) {
            String mac = getMacFromArgs(joinPoint);
            return aamDevDao.getDevice(mac);
        }
        final Integer[] ids = getIdsFromArgs(joinPoint, annotation);
        if (ids.length > 0) {
            // identityPathIndex selects the id. When specificType is set and more than one id
            // exists, the second one is used instead; for example, ids [3,9] load object 9 as
            // specificType[0].
            Integer specificId = ids[annotation.getIdentityPathIndex()];
            if (annotation.getSpecificType().length > 0 && ids.length > 1) {
                specificId = ids[1];
            }
            return getSpecificObjectOpt(specificId, joinPoint, annotation);
        } else if (annotation.getType().equals(DbitfEUpdateType.AAM_ZONE)) {
            String customId = getCustomId(joinPoint);
            if (customId != null) {
                try {
                    // Any failure of this zone lookup is swallowed and falls through to an empty
                    // result.
                    return Optional.of(aamZoneDao.getAamZoneWithChildrenByClientId(customId));
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Loads the object for a known id. The request body wins when specificBody is set. Otherwise
     * the first specificType entry, or else the resolved update type, chooses the DAO, and
     * unlisted types give an empty Optional.
     */
    private Optional<?> getSpecificObjectOpt(final Integer id, final JoinPoint joinPoint, final ConfigurationLogData annotation)
            throws NoSuchFieldException, IllegalAccessException {
        if (annotation.isSpecificBody()) {
            Object requestBody = getRequestBody(joinPoint);
            if (requestBody != null) {
                return getSpecificFromRequestBody(annotation, requestBody);
            }
        }
        DbitfEUpdateType type = annotation.getSpecificType().length > 0
                ? annotation.getSpecificType()[0]
                : getUpdateType(joinPoint, annotation);
        Optional<?> optional;
        switch (type) {
            case AAM_DEV_SOURCE:
                optional = aamDevSourceDao.findById(id);
                break;
            case AAM_ZONE:
                optional = aamZoneDao.findById(id);
                break;
            case AAM_DEV:
                optional = aamDevDao.findById(id);
                break;
            case SIP_STACK_USERS:
                optional = sipStackUsersDao.findById(id);
                break;
            case AAM_PROP_SOURCE:
                optional = aamPropSourceDao.findById(id);
                break;
            case SEC_ROLES:
                optional = secRolesDao.findById(id);
                break;
            case AAM_GROUP:
                optional = aamGroupDao.findById(id);
                break;
            case AAM_USER:
                optional = aamUserDao.findUserByIdWithOrWithoutRoles(id);
                break;
            case AAM_SITE:
                // The site case ignores the id and always returns the private leader site.
                optional = Optional.of(aamSiteDao.getPrivateLeaderSite());
                break;
            case AAM_DEV_SINK:
                // A sink id resolves to its owning device, matching the AAM_DEV object type used
                // for sinks in prepareAamUpdateHistoryItem.
                optional = getDeviceBySink(id);
                break;
            case AAM_LIBRARY:
                optional = aamLibraryDao.findById(id);
                break;
            case SIP_STACK_CFG:
                // This type is looked up with findByVirt rather than findById.
                optional = psVirtAddrDao.findByVirt(id);
                break;
            case DB_ITF_SCHEDULERS:
                optional = dbItfSchedulersDao.findById(id);
                break;
            case DB_ITF_SCHEDULER_CALENDAR:
                optional = dbItfSchedulerCalendarDao.findById(id);
                break;
            case AAM_TMPL:
                optional = aamTmplDao.findById(id);
                break;
            case AAM_TMPL_SET:
                optional = aamTmplSetDao.findById(id);
                break;
            case AAM_TEXT_PROFILE:
                optional = aamTextProfileDao.findById(id.intValue());
                break;
            case AAM_SESSION:
                optional = aamSessionDao.findById(id);
                break;
            default:
                optional = Optional.empty();
                break;

        }
        return optional;
    }


    /**
     * Returns empty when the sink does not exist.
     */
    private Optional<AamDev> getDeviceBySink(Integer id) {
        Optional<AamDevSink> aamDevSinkOpt = aamDevSinkDao.getByIdOptional(id);
        return aamDevSinkOpt.map(AamDevSink::getAamDev);
    }

    /**
     * The keys are the attribute strings as configured, not lower-cased. prepareSpecificData later
     * looks them up by those same strings through the HashMap branch of getFieldValue. The
     * Optional is always present, even with no attributes.
     */
    private Optional<Map<String, Object>> getSpecificFromRequestBody(final ConfigurationLogData annotation, final Object requestBody)
            throws NoSuchFieldException, IllegalAccessException {
        final Map<String, Object> specific = new HashMap<>();
        for (String param : annotation.getSpecificAttributes()) {
            specific.put(param, getFieldValue(requestBody, param));
        }
        return Optional.of(specific);
    }

    /**
     * Resolves an unknown update type from the prefix of a string path variable.
     */
    private DbitfEUpdateType getUpdateType(final JoinPoint joinPoint, final ConfigurationLogData annotation) {
        // Only an UNKNOWN type is resolved. The first four characters of a String @PathVariable
        // that is non-numeric and longer than four characters are compared with each TargetType
        // prefix. For example, "abcd_7" is tried with prefix "abcd". The first matching parameter
        // decides, and without a match UNKNOWN is returned. The lookup repeats on every call.
        if (annotation.getType().equals(DbitfEUpdateType.UNKNOWN)) {
            final Object[] arguments = joinPoint.getArgs();
            Annotation[][] argAnnotations = methodParameterAnnotations(joinPoint);
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] instanceof String arg && (arg.length() > 4 && !StringUtils.isNumeric(arg)
                        && Arrays.stream(argAnnotations[i]).anyMatch(PathVariable.class::isInstance))) {
                    String prefix = arg.substring(0, 4);
                    for (TargetType val : TargetType.values()) {
                        if (val.getPrefix().equals(prefix)) {
                            return val.getType();
                        }
                    }
                }
            }
        }
        return annotation.getType();
    }

    /**
     * Holds both annotation kinds in one shape, so the advice logic does not depend on which
     * annotation triggered it.
     */
    @Getter
    private static class ConfigurationLogData {
        DbitfEUpdateEvent value;
        DbitfEUpdateType type;
        boolean digest;
        int identityPathIndex;
        String identityField;
        boolean identityInBody;
        boolean identityInSpecific;
        DbitfEUpdateType[] specificType;
        boolean specificReturn;
        boolean specificBody;
        String[] specificAttributes;
        boolean specificAttributesIgnoreNull;
        boolean specificAttributesUnwrap;
        NetspkEAamConfigLogType[] specificEventType;
        String[] specificParamNames;

        public ConfigurationLogData(ConfigurationLog annotation) {
            value = annotation.value();
            type = annotation.type();
            digest = annotation.digest();
            identityPathIndex = annotation.identityPathIndex();
            identityField = annotation.identityField();
            identityInBody = annotation.identityInBody();
            identityInSpecific = annotation.identityInSpecific();
            specificType = annotation.specificType();
            specificReturn = annotation.specificReturn();
            specificBody = annotation.specificBody();
            specificAttributes = annotation.specificAttributes();
            specificAttributesIgnoreNull = annotation.specificAttributesIgnoreNull();
            specificAttributesUnwrap = annotation.specificAttributesUnwrap();
            specificEventType = annotation.specificEventType();
            specificParamNames = annotation.specificParamNames();
        }

        public ConfigurationLogData(CommonConfigurationLog annotation) {
            value = annotation.value();
            // An UNKNOWN type becomes AAM_SITE, so methods with the common annotation never go
            // through the prefix resolution in getUpdateType.
            type = annotation.type().equals(DbitfEUpdateType.UNKNOWN) ? DbitfEUpdateType.AAM_SITE : annotation.type();
            digest = annotation.digest();
            identityPathIndex = annotation.identityPathIndex();
            identityField = annotation.identityField();
            identityInSpecific = annotation.identityInSpecific();
            specificType = annotation.specificType();
            identityInBody = annotation.identityInBody();
            specificBody = annotation.specificBody();
            specificReturn = annotation.specificReturn();
            specificAttributes = annotation.specificAttributes();
            specificAttributesIgnoreNull = annotation.specificAttributesIgnoreNull();
            specificAttributesUnwrap = annotation.specificAttributesUnwrap();
            // The common annotation gives event types as integer codes. Only the first one is
            // converted, which yields either a one-element array or an empty array.
            specificEventType = annotation.specificEventType().length > 0
                    ? ArrayUtils.add(
                    new NetspkEAamConfigLogType[0],
                    new NetspkEAamConfigLogTypeConverter().convertToEntityAttribute(Integer.valueOf(annotation.specificEventType()[0])))
                    : new NetspkEAamConfigLogType[0];
            specificParamNames = annotation.specificParamNames();
        }
    }
}
