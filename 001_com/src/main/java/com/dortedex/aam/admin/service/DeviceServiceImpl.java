/*
 * Spring service that lists, reads, creates, updates and deletes audio devices and their output
 * sinks, delegating all persistence to the injected DAOs. Listing comes in two forms: one passes
 * typed filter arguments straight to the DAO, the other turns `filter[attr]=op:value` request
 * parameters into a where-clause string with named parameters, then replaces enum names with their
 * numeric codes. Entities become JSON through the static converters, where `CONV_DEV_TO_JSON` runs
 * `DEVALL_TO_JSON`, which runs `DEVSINK_TO_JSON`, which runs `STAT_TO_JSON`. Write operations
 * retry on `SaveException` and run inside the class-level transaction.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AamDevBucketJson;
import com.dortedex.aam.admin.api.json.AamDevJson;
import com.dortedex.aam.admin.api.json.AamDevSinkJson;
import com.dortedex.aam.admin.api.json.AamDevSinkStatJson;
import com.dortedex.aam.admin.api.json.AccessoryLiteJson;
import com.dortedex.aam.admin.api.json.AssignedDevicesJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.GainJson;
import com.dortedex.aam.admin.api.json.VolumeControlShortJson;
import com.dortedex.aam.admin.api.json.ZoneShortJson;
import com.dortedex.aam.admin.api.json.visualprofile.DeviceDisplayProfileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.apiweb.v1.controller.device.SpkStatusFilter;
import com.dortedex.aam.admin.db.model.base.AamDevSourceBase;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.enums.DeviceCapability;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevDisplayDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDisDevDao;
import com.dortedex.aam.admin.orm.dao.SinkDao;
import com.dortedex.aam.admin.util.DeviceUtil;
import com.dortedex.aam.admin.util.DisplayProfileUtil;
import com.dortedex.aam.admin.util.ObjectFilter;
import com.google.common.collect.ImmutableMap;

import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSyncStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ResponseStatusException;

@Service
@Transactional
public class DeviceServiceImpl implements DeviceService {

	/**
	 * Only request parameter keys that start with this prefix and end with "]" are read as
	 * filters; every other parameter, such as paging, is ignored by `extractFilter`.
	 */
	private static final String FILTER_PREFIX = "filter[";
    /**
     * An empty prefix means a value with no recognised operator prefix is treated as an equality
     * test.
     */
    private static final String EQ_OP = "";
    private static final String LIKE_OP = "like:";
    private static final String LT_OP = "lt:";
    private static final String GT_OP = "gt:";
    private static final String IN_OP = "in:";
    private static final String CONDITION_CONCATENATOR = "and";

    private static final String WITHOUT_ZONES = "withoutZones";
    private static final String MISSING_ITEM = "missingItem";

	    /**
	     * Translates each value prefix into the SQL operator written into the where string, for
	     * example "lt:" becomes "<".
	     */
	    private static final Map<String, String> operationMapping = ImmutableMap.of(
            EQ_OP, "=",
            LIKE_OP, "like",
            LT_OP, "<",
            GT_OP, ">",
            IN_OP, "in");

    /**
     * Maps public filter attribute names to the qualified column names placed in the where string;
     * a filter attribute not listed here is rejected with 400 Bad Request.
     */
    private static final Map<String, String> attributeMapping = Stream.of(new String[][] {
                    { "devices.mac", "d.stringid" },
                    { "devices.name", "d.name" },
                    { "devices.productName", "dd.productname" },
                    { "devices.ipAddress", "dd.ipaddr" },
                    { "devices.type", "d.type" },
                    { "devices.status", "d.status" },
                    { "devices.fwVersion", "dd.fwversion" },
            }).collect(Collectors.collectingAndThen(Collectors.toMap(data -> data[0], data -> data[1]), 
                    Collections::unmodifiableMap));

	/**
	 * Inclusive upper bound checked by `setGain` and reported by `getGain`; together with the
	 * lower bound it allows values from -9500 to 0.
	 */
	private static final int SINK_MAX_GAIN = 0;
	private static final int SINK_MIN_GAIN = -9500;


    /**
     * Holds the attribute name cut out of the brackets of a filter key, for example "devices.mac"
     * from "filter[devices.mac]".
     */
    @lombok.Data
    @lombok.NoArgsConstructor
    @lombok.AllArgsConstructor
    @lombok.Builder
    private static class AttributePart {
        private String attributeName;
    }

    private final AamDisDevDao aamDisDevDao;
    private final AamDevDao aamDevDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamDevDisplayDao aamDevDisplayDao;
    private final SinkDao sinkDao;

    public DeviceServiceImpl(AamDisDevDao aamDisDevDao, AamDevDao aamDevDao, AamDevSinkDao aamDevSinkDao, AamDevSourceDao aamDevSourceDao, AamDevDisplayDao aamDevDisplayDao, SinkDao sinkDao) {
        this.aamDisDevDao = aamDisDevDao;
        this.aamDevDao = aamDevDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamDevDisplayDao = aamDevDisplayDao;
        this.sinkDao = sinkDao;
    }

    @Override
    public Page<DeviceJson> getDevices(Pageable pageable, String query, SpkStatusFilter filterStatus, boolean onlyWithoutZones, MissingItem missingItem) {
        Page<AamDevAll> page = this.aamDisDevDao.getAllDevices(pageable, query, filterStatus, onlyWithoutZones, missingItem);
        Page<DeviceJson> deviceJsonPage = page.map(CONV_DEV_TO_JSON);
        deviceJsonPage.forEach((DeviceJson deviceJson) -> convertVolumeToGain(deviceJson, sinkDao));
        return deviceJsonPage;
    }

    @Override
    public Page<DeviceJson> getDevices(MultiValueMap<String, String> serverRequest, Pageable pageable) {
        ObjectFilter filter = extractFilter(serverRequest);
        filter.setPageable(pageable);
        transformIntegers(filter.getParameterMap());
        Page<AamDevAll> page = this.aamDisDevDao.getAllDevices(pageable, filter);
        return page.map(CONV_DEV_TO_JSON);
    }

    //    filter[devices.ipAddress]=in:169.254.1.1
    private ObjectFilter extractFilter(MultiValueMap<String, String> requestParams){

        // Builds one where string for all filter parameters, with every condition joined by " and
        // ", plus a map from each named parameter to its value. For example,
        // `filter[devices.status]=SYNCHRONIZED` together with `filter[devices.name]=like:%hall%`
        // yields "d.status = :d_status0 and d.name like :d_name0" (the order follows the map's
        // entry order), with `d_status0`→"SYNCHRONIZED" and `d_name0`→"%hall%".
        Map<String, Object> parameterMap = new HashMap<>();
        StringBuilder filterStringBuilder = new StringBuilder();
        for (Map.Entry<String, List<String>> attribute : requestParams.entrySet()){
            AttributePart attributePart;
            String attributeName = attribute.getKey();
            if (attributeName.startsWith(FILTER_PREFIX) && endsWithOp(attributeName)) {
                // `withoutZones` and `missingItem` become plain flags in the parameter map rather
                // than where conditions, and only their first value is read.
                if (attributeName.contains("devices.withoutZones")) {
                    parameterMap.put(WITHOUT_ZONES, Boolean.valueOf(attribute.getValue().get(0)));
                    continue;
                } else if (attributeName.contains("devices.missingItem")){
                    // A value that matches neither `IP_ADDRESS` nor `STREAM` is dropped without
                    // error, so no `missingItem` entry is added.
                    if (attribute.getValue().get(0).equals(MissingItem.IP_ADDRESS.toString())) {
                        parameterMap.put(MISSING_ITEM, MissingItem.IP_ADDRESS);
                    } else if (attribute.getValue().get(0).equals(MissingItem.STREAM.toString())) {
                        parameterMap.put(MISSING_ITEM, MissingItem.STREAM);
                    }
                    continue;
                }
                attributePart = extractAttributePart(attributeName);
                String attrString = attributeMapping.get(attributePart.getAttributeName());
                if (attrString == null){
                    throw new ResponseStatusException(
                            HttpStatus.BAD_REQUEST, "query attribute " + attributeName + " is unknown");
                }

                // The counter numbers the repeated values of one attribute, so a key given twice,
                // such as `filter[devices.type]=A&filter[devices.type]=B`, produces the distinct
                // parameters `d_type0` and `d_type1`.
                int parameterCounter = 0;
                List<Object> attributeValueList = List.of();
                for (Object attributeValue : attribute.getValue()){

                    // A separator is added before every condition except the first one in the
                    // whole where string, including across different attributes.
                    if (filterStringBuilder.length() > 0){
                        filterStringBuilder.append(" " + CONDITION_CONCATENATOR + " ");
                    }
                    String opString;
                    // Splitting on ':' keeps the part after the operator prefix, so "gt:10"
                    // becomes "10". The in branch leaves `attributeValue` unchanged so that the
                    // check further down can still detect it.
                    if (attributeValue.toString().startsWith(GT_OP)){
                        opString = operationMapping.get(GT_OP);
                        attributeValue = attributeValue.toString().split(":")[1];
                    }  else if (attributeValue.toString().startsWith(LT_OP)){
                        opString = operationMapping.get(LT_OP);
                        attributeValue = attributeValue.toString().split(":")[1];
                    }else if (attributeValue.toString().startsWith(LIKE_OP)){
                        opString = operationMapping.get(LIKE_OP);
                        attributeValue = attributeValue.toString().split(":")[1];
                    } else if(attributeValue.toString().startsWith(IN_OP)){
                        opString = operationMapping.get(IN_OP);
                        Object attributeValueIn = attributeValue.toString().split(":")[1];
                        attributeValueList = List.of(attributeValueIn.toString().split(","));
                    } else {
                        // A value without a prefix is used unchanged with "=".
                        opString = operationMapping.get(EQ_OP);
                    }

                    List<String> inCondition = new ArrayList<>();
                    // Each comma-separated in value gets its own parameter named from the column,
                    // the list index and the counter. For example, "in:a,b" on `devices.ipAddress`
                    // gives "dd.ipaddr in (:dd_ipaddr0_0,:dd_ipaddr1_0)".
                    if (attributeValue.toString().startsWith(IN_OP)){
                        for (int i = 0; i< attributeValueList.size(); i++){
                            String paramName = attrString.replace(".", "_") + i  + "_" + parameterCounter;
                            inCondition.add(":" + paramName);
                            parameterMap.put(paramName, attributeValueList.get(i));
                        }

                        String inConditionString = "(" + String.join(",", inCondition) + ")";
                        filterStringBuilder.append(attrString).append(" ").append(opString).append(" ").append(inConditionString);
                    } else {
                        // Dots in the column name are replaced with underscores so that it forms a
                        // valid named-parameter token, for example `d.name` with counter 0 becomes
                        // ":d_name0".
                        filterStringBuilder.append(attrString).append(" ").append(opString).append(" ").append(":").append(attrString.replace(".", "_")).append(parameterCounter);
                        parameterMap.put(attrString.replace(".", "_") + parameterCounter, attributeValue);
                    }
                    parameterCounter++;
                }
            }
        }
        return ObjectFilter
                .builder()
                .parameterMap(parameterMap)
                .whereString(filterStringBuilder.toString())
                .build();
    }

    /**
     * Replaces string values with the numeric codes of `NetspkEAamStatus` or `NetspkEAamDevType`,
     * chosen by the parameter key. For example, key `d_status0` with value "SYNCHRONIZED" becomes
     * that constant's `getCode()`. `valueOf` needs the exact constant name and throws
     * `IllegalArgumentException` for any other text.
     */
    private void transformIntegers(Map<String, Object> parameterMap){
        Set<String> keySet = new HashSet<>();
        keySet.addAll(parameterMap.keySet());
        // Iterates over a copied key set while the map values are being replaced.
        for (String paramKey : keySet) {
            if (isEnum(paramKey)){
                if (paramKey.contains("status")){
                    parameterMap.put(paramKey, NetspkEAamStatus.valueOf((String) parameterMap.get(paramKey)).getCode());
                } else if (paramKey.contains("type")){
                    parameterMap.put(paramKey, NetspkEAamDevType.valueOf((String) parameterMap.get(paramKey)).getCode());
                }
            }
        }
    }

    /**
     * Detection relies only on the parameter name text. Generated names such as `d_status0` or
     * `d_type1_0` match, while `withoutZones` and `missingItem` do not.
     */
    private boolean isEnum(String paramKey) {
        return paramKey.contains("status") || paramKey.contains("type");
    }

    /**
     * Together with the prefix test, this limits parsing to keys of the form "filter[...]".
     */
    private boolean endsWithOp(String attributeName){
        return attributeName.endsWith("]");
    }

    /**
     * Splits on "[" and then on "]" to keep the text between the brackets. For example,
     * "filter[devices.name]" gives "devices.name".
     */
    private AttributePart extractAttributePart(String attributeName){
        String[] attrArray = attributeName.split("\\[");
        attrArray = attrArray[1].split("\\]");
        if (attrArray[0].isEmpty()){
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST, "query parameter " + attributeName + " is missing attribute inside []");
        }
        return AttributePart.builder()
                .attributeName(attrArray[0])
                .build();
    }

    /**
     * On `SaveException` the call is retried, with the attempt count and delay taken from the
     * datasource retry properties and each retry reported to the "retryLogger" listener. The same
     * gain value is applied to every device whose MAC is in the bucket.
     */
    @Override
	@Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {
			"retryLogger" })
	public void updateDevices(AamDevBucketJson aamDevBucketJson, List<Integer> sinkIds) {
        this.aamDevDao.updateDevicesAndSinks(aamDevBucketJson.getMacs(), aamDevBucketJson.getOutputGain(), sinkIds);
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {
            "retryLogger" })
    public void updateDevice(String mac, AamDevJson aamDevJson, List<Integer> sinkIds) {
        // Display settings are written only when the device type has the `DISPLAY` capability and
        // the request marked `displayProfile` as dirty. The display row is saved separately before
        // the device and its sinks are updated.
        AamDev aamDev = aamDevDao.getDeviceAndSinksAndDisplay(mac);
        if (DeviceUtil.getCapabilities(aamDev.getTypeEnum()).contains(DeviceCapability.DISPLAY) && aamDevJson.isDirtyField("displayProfile")) {
            aamDev.getAamDevDisplay().setProfileuse(aamDevJson.getDisplayProfile().getOverrideDefault());
            DisplayProfileUtil.transformToDb(aamDev.getAamDevDisplay().getAamDisplayProfile(), aamDevJson.getDisplayProfile());
            this.aamDevDisplayDao.save(aamDev.getAamDevDisplay());
        }
        // Name and enable changes go to the device, and then the same output gain is copied onto
        // every sink of that device before the final DAO update, which also receives `sinkIds`.
        aamDevJsonToAamDev.accept(aamDevJson, aamDev);
        List<AamDevSink> devSinks = aamDev.getDevSinks();
        for(AamDevSink aamDevSink : devSinks){
            aamDevJsonToAamDisDev.accept(aamDevJson, aamDevSink);
        }
        this.aamDevDao.updateDeviceWithSinks(aamDev, sinkIds);
    }

    /**
     * A null name leaves the stored name unchanged, while a blank name such as "  " clears it to
     * null.
     */
    BiConsumer<AamDevJson, AamDev> aamDevJsonToAamDev = (aamDevJson, aamDev) -> {
        if (aamDevJson.getName() != null) {
            if (aamDevJson.getName().isBlank()) {
                aamDev.setName(null);
            } else {
                aamDev.setName(aamDevJson.getName());
            }

        }
        // Enable changes only when the field was sent and is non-null, so an explicit null in the
        // request keeps the current value.
        if (aamDevJson.isDirtyField("enable")) {
            if (aamDevJson.getEnable() != null){
                aamDev.setEnable(aamDevJson.getEnable());
            }
        }
    };

    /**
     * A non-null output gain from the request is stored as the sink volume, unconverted.
     */
    BiConsumer<AamDevJson, AamDevSink> aamDevJsonToAamDisDev = (aamDevJson, aamDev) -> {
        if (aamDevJson.getOutputGain() != null){
            aamDev.setVolume(aamDevJson.getOutputGain());
        }
    };

    /**
     * Function that converts AamDevAll to DeviceJson
     */
    public static final BiConsumer<AamDevAll, DeviceJson> DEVALL_TO_JSON = new BiConsumer<AamDevAll, DeviceJson>() {
        // Besides copying fields, this derives a display status, a mute flag, the volume-control
        // zones, accessories, multicast flags and input states from the device's sinks, zones and
        // sources.
        @Override
        public void accept(AamDevAll dev, DeviceJson device) {
            device.setIpAddress(dev.getIpaddr());
            device.setMac(dev.getStringid());
            device.setProductName(dev.getProductname());
            device.setType(dev.getTypeEnum());
            device.setModelName(dev.getTypeEnum().getMn());
            device.setStatus(dev.getStatusEnum());
            device.setPowerStatus(dev.getPowerStatusEnum());
            device.setFwVersion(dev.getFwversion());
            device.setName(dev.getName());
            // The stored status may be upgraded below: a `SYNCHRONIZED` device with at least one
            // sink whose stat has a source id is reported as `STREAMING`. The value set earlier is
            // overwritten once this check finishes.
            NetspkEAamStatus status = dev.getStatusEnum();
            if (dev.getDevSinks() != null) {
                List<AamDevSinkJson> sinks = new ArrayList<>();
                device.setSinks(sinks);
                List<AamDevSink> devSinks = dev.getDevSinks();
                for (AamDevSink aamDevSink : devSinks) {
                    if(status.equals(NetspkEAamStatus.SYNCHRONIZED) && aamDevSink.getAamDevSinkStat() != null && aamDevSink.getAamDevSinkStat().getSourceid() != null){
                        status = NetspkEAamStatus.STREAMING;
                    }
                    AamDevSinkJson aamDevSinkJson = new AamDevSinkJson();
                    DEVSINK_TO_JSON.accept(aamDevSink, aamDevSinkJson);
                    sinks.add(aamDevSinkJson);
                }
            }
            // When there are no sinks, this is the stored status unchanged.
            device.setStatus(status);
            device.setEnabled(dev.getEnabled());
            // A missing multicast result counts as success.
            device.setMulticastSuccess(dev.getMulticastSuccess() == null || dev.getMulticastSuccess());
            device.setCapabilities(DeviceUtil.getCapabilities(device.getType()));
            device.setMaxInputGain(device.getType().getInputGmax());
            device.setMinInputGain(device.getType().getInputGmin());
            device.setPowerStatus(dev.getPowerStatusEnum());

            if (dev.getAamDevDisplay() != null) {
                DeviceDisplayProfileJson displayProfileJson = new DeviceDisplayProfileJson();
                DisplayProfileUtil.transformToJson(dev.getAamDevDisplay().getAamDisplayProfile(), displayProfileJson);
                device.setDisplayProfile(displayProfileJson);
                device.getDisplayProfile().setOverrideDefault(dev.getAamDevDisplay().isProfileuse());
            }

            // Starts as not muted. Each sink then overwrites the flag, so the result reflects only
            // the last sink in the list; for sinks [muted, unmuted] it ends as `FALSE`.
            device.setMuted(NetspkEAamDefaultBool.FALSE);
            List<VolumeControlShortJson> volumeControlShortJsons = new ArrayList<>();
            if (dev.getDevSinks() != null) {
                dev.getDevSinks().forEach(aamDevSink -> {
                    if (aamDevSink.getAamZoneSinks() != null) {
                        aamDevSink.getAamZoneSinks().forEach(aamZoneSink -> {
                            // Only zones of type `VOLUME` are listed. A zone linked to two sinks
                            // of the device appears twice.
                            if (aamZoneSink.getAamZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME)){
                                VolumeControlShortJson volumeControlShortJson = new VolumeControlShortJson();
                                volumeControlShortJson.setName(aamZoneSink.getAamZone().getName());
                                volumeControlShortJson.setId(aamZoneSink.getAamZone().getId());
                                volumeControlShortJsons.add(volumeControlShortJson);
                            }
                        });
                    }
                    device.setMuted((Boolean.TRUE.equals(aamDevSink.getMute())) ? NetspkEAamDefaultBool.TRUE : NetspkEAamDefaultBool.FALSE);
                });
            }
            device.setVolumeControllers(volumeControlShortJsons);
            if (dev.getAccessories() != null) {
                List<AccessoryLiteJson> accessoryLiteJsons = new ArrayList<>();
                dev.getAccessories().forEach(aamDevAccessory -> {
                    AccessoryLiteJson accessoryLiteJson = new AccessoryLiteJson();
                    accessoryLiteJson.setId(aamDevAccessory.getId());
                    accessoryLiteJson.setName(aamDevAccessory.getName());
                    accessoryLiteJsons.add(accessoryLiteJson);
                });
                device.setAccessories(accessoryLiteJsons);
            }
            device.setPowerRequest(dev.getTypeEnum().getPower());
            // `SIP_MIC` devices always report multicast as disabled, whatever is stored.
            if (dev.getTypeEnum().equals(NetspkEAamDevType.SIP_MIC)) {
                device.setMulticastEnabled(false);
            } else {
                device.setMulticastEnabled(dev.getMulticastEnabled());
            }
            device.setPtpStatus(dev.getPtpStatusEnum());
            if (dev.getDevSources() != null) {
                // A supplier is used because a stream can be consumed only once, and three
                // separate terminal operations run over the same filtered input sources. Only
                // `INPUT` sources that have input details are considered.
                Supplier<Stream<AamDevSource>> devSourceStreamSupplier = () -> dev.getDevSources().stream().filter(aamDevSource -> aamDevSource.getTypeEnum().equals(NetspkEAamSourceType.INPUT) && aamDevSource.getAamDevSourceInput() != null);
                device.setEchoCanceller(devSourceStreamSupplier.get().anyMatch(devSource -> devSource.getAamDevSourceInput().getEchocanceler()));
                Map<Integer, NetspkEAamInputType> inputsMap= new HashMap<>();
                devSourceStreamSupplier.get().forEach(aamDevSource -> {
                    // Every input endpoint gets a key. Its value is the input type when the source
                    // is enabled, and null otherwise. A repeated endpoint id keeps the later
                    // source.
                    inputsMap.put(aamDevSource.getEndpointid(), Boolean.TRUE.equals(aamDevSource.getEnable()) ? aamDevSource.getAamDevSourceInput().getTypeEnum() : null);
                });
                device.setEnabledInputs(inputsMap);
                device.setDeviceInputEnabled(devSourceStreamSupplier.get().anyMatch(AamDevSourceBase::getEnable));
            }
            // A missing sync status is reported as `OK`.
            device.setSyncStatus(dev.getSyncstatus() != null ? dev.getSyncStatusEnum() : NetspkEAamSyncStatus.OK);
        }
    };

    /**
     * Function that converts AamDev to DeviceJson
     */
    public static final BiConsumer<AamDev, DeviceJson> DEV_TO_JSON = new BiConsumer<AamDev, DeviceJson>() {
        // Lighter conversion that fills only the name and the sinks.
        @Override
        public void accept(AamDev dev, DeviceJson device) {
            device.setName(dev.getName());
            if (dev.getDevSinks() != null) {
                List<AamDevSinkJson> sinks = new ArrayList<>();
                device.setSinks(sinks);
                List<AamDevSink> devSinks = dev.getDevSinks();
                for (AamDevSink aamDevSink : devSinks) {
                    AamDevSinkJson aamDevSinkJson = new AamDevSinkJson();
                    DEVSINK_TO_JSON.accept(aamDevSink, aamDevSinkJson);
                    sinks.add(aamDevSinkJson);
                }
            }
        }
    };

    /**
     * Function that converts AamDevSink to AamDevSinkJson
     */
    public static final BiConsumer<AamDevSink, AamDevSinkJson> DEVSINK_TO_JSON = new BiConsumer<AamDevSink, AamDevSinkJson>() {
        @Override
        public void accept(AamDevSink devSink, AamDevSinkJson devSinkJson) {
            // Output gain here is the raw stored volume. `convertVolumeToGain` adds the dB value
            // afterwards when the caller needs it.
            devSinkJson.setId(devSink.getId());
            devSinkJson.setName(devSink.getName());
            devSinkJson.setOutputGain(devSink.getVolume());
            if (devSink.getAamDevSinkStat() != null) {
                AamDevSinkStatJson stream = new AamDevSinkStatJson();
                STAT_TO_JSON.accept(devSink.getAamDevSinkStat(), stream);
                devSinkJson.setStream(stream);
            }
            List<AamZoneSink> aamZoneSinks = devSink.getAamZoneSinks();
            // A sink counts as in a zone when it has at least one zone link. The zone list is
            // empty rather than null when there are no links.
            devSinkJson.setInZone((aamZoneSinks != null && aamZoneSinks.size()>0) ? true : false);
            ArrayList<ZoneShortJson> zonesJson = new ArrayList<>();
            if (aamZoneSinks != null) {
                for (AamZoneSink aamZoneSink : aamZoneSinks) {
                    AamZone aamZone = aamZoneSink.getAamZone();
                    ZoneShortJson zoneShortJson = new ZoneShortJson();
                    zoneShortJson.setId(aamZone.getId());
                    zoneShortJson.setName(aamZone.getName());
                    zoneShortJson.setType(aamZone.getTypeEnum());
                    zonesJson.add(zoneShortJson);
                }
            }
            devSinkJson.setZones(zonesJson);
            // state 2 of the first maintenance record means a test tone is playing
            devSinkJson.setTestToneIsPlaying(devSink.getAamMaintenance() == null ? false : devSink.getAamMaintenance().get(0).getState() == NetspkEAamCommandState.PROCESS.getCode());
        }
    };

    /**
     * Function that converts AamDevSinkStat to AamDevSinkStatJson
     */
    public static final BiConsumer<AamDevSinkStat, AamDevSinkStatJson> STAT_TO_JSON = (aamDevSinkStat, aamDevSinkStatJson) -> {
        // The stream gain carries the stat's raw volume, and `convertVolumeToGain` replaces it in
        // place.
        aamDevSinkStatJson.setGain(aamDevSinkStat.getVolume());
        aamDevSinkStatJson.setIpAddress(aamDevSinkStat.getIpaddr());
        aamDevSinkStatJson.setPort(aamDevSinkStat.getPort());
        if (aamDevSinkStat.getAamDevSource() != null) {
            aamDevSinkStatJson.setName(aamDevSinkStat.getAamDevSource().getName());
        }
    };

    /**
     * Wraps `DEVALL_TO_JSON` as a `Function` so that it can be passed to `Page.map` and applied to
     * single devices.
     */
    public static final Function<AamDevAll, DeviceJson> CONV_DEV_TO_JSON = disDev -> {
        DeviceJson deviceJson = new DeviceJson();
        DEVALL_TO_JSON.accept(disDev, deviceJson);
        return deviceJson;
    };

    /**
     * Method that converts output gain on sinks from volume to db
     * @param deviceJson Device to convert
     * @param sinkDao Sink Database Access Object
     */
    public static void convertVolumeToGain(DeviceJson deviceJson, SinkDao sinkDao){
        // Uses the DAO's volume-to-gain mapping for each sink's output gain and for its stream
        // gain. The stream gain is overwritten rather than copied, so calling this twice on the
        // same `DeviceJson` would convert that value twice.
        if(deviceJson.getSinks() != null) {
            deviceJson.getSinks().stream().forEach(sink -> {
                sink.setOutputGainDB(sinkDao.volumeToGain(sink.getOutputGain()));
                if (sink.getStream() != null) {
                    sink.getStream().setGain(sinkDao.volumeToGain(sink.getStream().getGain()));
                }
            });
        }
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {
            "retryLogger" })
    public void deleteDevices(AssignedDevicesJson assignedDevicesJson) {
        // After the devices and their sinks are removed, `PAGING_2WAY` pure sources that have no
        // monitor id are deleted one by one in the same transaction.
        Validate.notNull(assignedDevicesJson.getMacs(), "macs");
        this.aamDevDao.deleteDevicesAndSinks(assignedDevicesJson.getMacs());
        // We need to check for pure sources
        List<AamDevSource> aamDevSources = aamDevSourceDao.getPureSources(List.of(NetspkEAamSourceType.PAGING_2WAY), null, null, null);
        if(!aamDevSources.isEmpty()){
            for (AamDevSource devSource : aamDevSources) {
                if(devSource.getMonitorid() == null){
                    this.aamDevSourceDao.deleteAamDevSource(devSource.getId());
                }
            }
        }

    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {
            "retryLogger" })
    public void createDevices(AssignedDevicesJson assignedDevicesJson) {
        // A null MAC list fails validation before the DAO is called.
        Validate.notNull(assignedDevicesJson.getMacs(), "macs");
        this.aamDevDao.createDevicesAndSinks(assignedDevicesJson.getMacs());
    }

    /**
     * Method that obtains Device by MAC address
     */
    @Override
    public DeviceJson getDevice(String mac) {
        // Reads the single device, converts it, and then adds the dB gains, following the same
        // steps as the typed `getDevices`.
        AamDevAll aamDevAll = this.aamDisDevDao.getDevice(mac);
        DeviceJson deviceJson = CONV_DEV_TO_JSON.apply(aamDevAll);
        convertVolumeToGain(deviceJson, sinkDao);
        return deviceJson;
    }


    @Override
    public GainJson getGain(Integer sinkId) {
        // Reports the stored sink volume as the current gain, together with the fixed bounds.
        AamDevSink aamDevSink = aamDevSinkDao.getAamDevSink(sinkId);
        GainJson gainJson = new GainJson();
        gainJson.setCurrentGain(aamDevSink.getVolume());
        gainJson.setMinGain(SINK_MIN_GAIN);
        gainJson.setMaxGain(SINK_MAX_GAIN);
        return gainJson;
    }

    @Override
    public void setGain(Integer sinkId, GainJson gainJson) {
        // Check if assigned Gain is in range
        Integer currentGain = gainJson.getCurrentGain();
        // The bounds are inclusive: -9500 and 0 pass, while -9501 fails with "Gain too low" and 1
        // fails with "Gain too high". A null gain skips both checks.
        if (currentGain != null && currentGain < SINK_MIN_GAIN) {
            throw new IllegalArgumentException("Gain too low");
        }
        if (currentGain != null && currentGain > SINK_MAX_GAIN) {
            throw new IllegalArgumentException("Gain too high");
        }

        // Only the id and the volume are set on a new sink object before it is passed to the DAO
        // update.
        AamDevSink aamDevSink = new AamDevSink();
        aamDevSink.setId(sinkId);
        aamDevSink.setVolume(gainJson.getCurrentGain());
        aamDevSinkDao.updateAamDevSink(aamDevSink);
    }
}
