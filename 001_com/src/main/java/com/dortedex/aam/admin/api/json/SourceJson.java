/*
 * Carries one source between the admin API and its clients as a Lombok bean with generated
 * accessors and field-name constants, extending DirtyFieldJson. Common settings sit beside one
 * nested object per source kind (RTP, playlist, network, hardware, VoIP, bridge, device). Each
 * nested object is written to JSON only when it is non-null, so a response carries just the
 * populated ones. Bean Validation checks the annotated fields and the isValidPort property, which
 * reads the nested RTP listening port.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SourceJson extends DirtyFieldJson {

    @Schema(description = "ID of source", example = "1")
    private Integer id;
    @Schema(description = "Name of source", example = "Source1")
    private String name;
    @Schema(description = "Gain offset value", example = "0")
    private Integer gainOffset;
    /**
     * Initialised to true, so a request body that omits enabled deserialises to an enabled source.
     */
    @Schema(description = "Source enabled/disabled", example = "true")
    private boolean enabled = true;
    /**
     * Primitive, so it reads as false rather than absent when never set; the schema marks it
     * read-only for clients.
     */
    @Schema(description = "Source already used as part of the intercom", example = "true", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean usedAsIntercom = false;
    /**
     * Boxed Long, so it can be null when no count was filled in, unlike the primitive flags around
     * it.
     */
    @Schema(description = "Number of how many sources use this device as intercom", example = "2")
    private Long numberUsedAsIntercom;
    @Schema(description = "Source already used in the listeningSession", example = "true", accessMode = Schema.AccessMode.READ_ONLY)
    private boolean usedInListeningSession = false;
    @Schema(description = "Type of source", example = "PLAYLIST")
    private NetspkEAamSourceType sourceType;
    @Schema(description = "Category of source ", example = "ADVERTISEMENT")
    private NetspkEAamSourceCategory category;

    @Schema(description = "Nested RTP-source json")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private SourceTypeRtpJson rtp;
    @Schema(description = "Nested Playlist-source json")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private PlaylistJson playlist;
    @Schema(description = "Nested NET-source json")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private NetSourceJson netSource;
    @Schema(description = "Nested HW-source json")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private HwEndpointJson hwEndpoint;
    @Schema(description = "Nested VoIP-source json")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private VoipJson voip;
    @Schema(description = "Nested Bridge-source json")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private BridgeJson bridge;
    @Schema(description = "Device json for sourceTypes INPUT and PAGING_2WAY")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private DeviceJson device;

    @Schema(description = "IDs and Names of content zones")
    private List<SourceZonePriorityJson> contentZones;
    @Schema(description = "MAC addresses of SIP MICs", example = "[\"112233aabbcc\"]")
    private List<String> sipMicDevicesMacs;
    @Schema(description = "Zone source priority group", example = "LOW")
    private SourcePriorityGroup priorityGroup;
    @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. FALSE if no visuals should be used. Only for types PAGING and PAGING_2WAY.")
    private NetspkEAamDefaultBool visualProfileEnabled;
    @VisualProfileExists(required = false)
    @Schema(description = "Id of visual profile.")
    private Long visualProfileId;
    @SupportedCharset(required = false)
    @Schema(description = "Custom text which overrides default text from visual profile. Only for type PAGING")
    private String customText;

    /**
     * Declared without private but still gets Lombok accessors from the class-level annotations;
     * left out of JSON when null.
     */
    @Schema(description = "Templates where the source is used", accessMode = Schema.AccessMode.READ_ONLY)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<TemplateShortJson> usedInTemplates;

    @AssertTrue(message = "Invalid port")
    @JsonIgnore
    public boolean isValidPort() {
        if (rtp != null)
            return rtp.getListeningPort() > 0 && rtp.getListeningPort() < 65536;
        return true;
    }
}
