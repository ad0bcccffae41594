/*
 * Carries PTP clock-synchronisation settings as a JSON body whose fields are all nullable
 * wrappers. It adds one cross-field validation rule: the event port may not equal the general port
 * when both are set.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@NoArgsConstructor
@FieldNameConstants
public class PtpJson extends DirtyFieldJson
{
    @Schema(description = "true, if PTP is enabled.")
    private Boolean enabled;

    @Schema(description = "Enable/Disable hardware support.")
    private Boolean ieee1588;

    @Schema(description = "Logical identifier for the PTP domain.")
    private Integer domain;

    @Schema(description = "Port used to transmit EVENT messages, which are critical for clock distribution accuracy")
    private Integer eventPort;

    @Schema(description = "Port used to transmit GENERAL messages.")
    private Integer generalPort;

    @Schema(description = "The multicast group on which the system listens and synchronizes.")
    private String mcastGroup;

    @SuppressWarnings("unused")
    @JsonIgnore
    @AssertTrue(message = "Ports must not be equal.")
    public boolean isValidPort()
    {
        if ((eventPort != null) && (generalPort != null))
        {
            // equals compares the Integer values; == would compare references and could report
            // equal numbers outside the Integer cache as different.
            return !eventPort.equals(generalPort);
        }
        return true;
    }
}
