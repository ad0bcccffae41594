/*
 * Adds a server-assigned id and a type discriminator to the base fields. When Jackson reads JSON
 * it uses the existing "type" property to choose the HTTP, SIP, RTP or WS subclass. Because
 * visible is true, the same value is also kept in the type field.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@Schema(description = "Base audio session object.")
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = AudioSessionHTTP.class, name = "HTTP"),
        @JsonSubTypes.Type(value = AudioSessionSIP.class, name = "SIP"),
        @JsonSubTypes.Type(value = AudioSessionRTP.class, name = "RTP"),
        @JsonSubTypes.Type(value = AudioSessionWS.class, name = "WS")
})
public class AudioSessionBaseType extends AudioSessionBase {

    @Schema(description = "Unique audio session id", example = "156", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    // A value other than the four registered names leaves Jackson with no subtype to choose, so
    // deserialization fails.
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String type;

}
