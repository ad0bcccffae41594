/*
 * Carries one device's state between the REST API and its callers as a Jackson-mapped bean, with
 * Lombok-generated accessors and OpenAPI schema text on each field. Because it extends
 * DirtyFieldJson, a request can list the fields it changed. The field-name constants from
 * @FieldNameConstants give code the exact strings that the dirty-field checks look up by
 * reflection. Nested lists hold child sinks, accessories and volume controllers, and most scalar
 * fields use wrapper types so an unset value stays null.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.api.json.visualprofile.DeviceDisplayProfileJson;
import com.dortedex.aam.admin.enums.DeviceCapability;
import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetEPtpStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPowerStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSyncStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
public class DeviceJson extends DirtyFieldJson {
    @Schema(
            description = "MAC address. Unique ID of device (we can’t use DB ID because it comes from 2 tables but the mac is unique and it’s pairing key between the tables)",
            example = "00:0a:95:9d:68:05")
    private String mac;

    @Schema(
            description = "Custom name of device",
            example = "Name5")
    private String name;

    @Schema(
            description = "Name of device",
            example = "Name of the product")
    private String productName;

    @Schema(
            description = "IP address",
            example = "1.2.3.5")
    private String ipAddress;

    @Schema(
            description = "Type. Possible values: C1004_E, C2005, C3003_E, C8033, C8210",
            example = "C2005")
    private NetspkEAamDevType type;

    @Schema(
            description = "Name of device model",
            example = "C2005")
    private String modelName;

    @Schema(
            description = "Read only status. Possible values: UNMANAGED, OFFLINE, NO_LICENCE, FACTORY_DEFAULTS, UNAUTHORIZED, SYNCHRONIZED, STREAMING, MANAGED. To switch from/to UNMANAGED status please use the '/webapi/v1/assignedDevices' endpoint. Note: MANAGED means all types except UNMANAGED",
            example = "STREAMING")
    private NetspkEAamStatus status;

    @Schema(
            description = "Firmware version",
            example = "1.2.33")
    private String fwVersion;

    /**
     * NON_NULL leaves the key out of the output when the list is null. Fields without this
     * annotation are written as null under Jackson's default inclusion.
     */
    @Schema(
            description = "Children under device. It’s null for UNMANAGED devices.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<AamDevSinkJson> sinks;

    /**
     * Wrapper types such as Boolean and Integer let these values be null, unlike primitives, which
     * always carry a default.
     */
    @Schema(
            description = "Returns whether device is enabled.",
            example = "true"
    )
    private Boolean enabled;

    @Schema(
            description = "Min value of device input gain.",
            example = "-12"
    )
    private Integer minInputGain;

    @Schema(
            description = "Max value of device input gain.",
            example = "75"
    )
    private Integer maxInputGain;

    @Schema(
            description = "True if there is multicast error with the device.",
            example = "false"
    )
    private Boolean multicastSuccess;

    /**
     * implementation points the generated schema at the DeviceCapability enum for the list
     * elements.
     */
    @Schema(
            description = "List of device capabilities.",
            implementation = DeviceCapability.class
    )
    private List<DeviceCapability> capabilities;

    /**
     * Like sinks, this key is omitted from the JSON whenever it is null.
     */
    @Schema(description = "Display configuration. Only for C1710 and C1720")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DeviceDisplayProfileJson displayProfile;

    /**
     * accessMode only shapes the generated schema; it does not stop Jackson from binding the field
     * on input.
     */
    @Schema(description = "Power status", accessMode = Schema.AccessMode.READ_ONLY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private NetspkEAamPowerStatus powerStatus;

    @Schema(description = "Accessories connected to device")
    private List<AccessoryLiteJson> accessories;

    @Schema(description = "Volume controllers connected to device")
    private List<VolumeControlShortJson> volumeControllers;

    @Schema(description = "Power consumption [W] of device according to datasheet")
    private Integer powerRequest;

    @Schema(description = "TRUE if device's output gain is muted")
    private NetspkEAamDefaultBool muted;

    @Schema(description = "TRUE if multicast is enabled on device")
    private Boolean multicastEnabled;

    @Schema(description = "Status of PTP")
    private NetEPtpStatus ptpStatus;

    /**
     * Keys are zero-based, so a two-input device with only the second input active maps to {0:
     * null, 1: some type}. Jackson writes the Integer keys as JSON strings.
     */
    @Schema(description = "Map of input channel number (first input = 0) and its selected type (null, when the input is disabled)")
    private Map<Integer, NetspkEAamInputType> enabledInputs;

    /**
     * Stored rather than computed here, so whoever fills enabledInputs must also set this value to
     * match.
     */
    @Schema(description = "FALSE if all values in enabledInputs are null")
    private Boolean deviceInputEnabled;
    
    @Schema(description = "TRUE if echo canceller is enabled")
    private Boolean echoCanceller;

    @Schema(description = "OK if AAM Pro's settings are synchronized with settings from device's web")
    private NetspkEAamSyncStatus syncStatus;
}
