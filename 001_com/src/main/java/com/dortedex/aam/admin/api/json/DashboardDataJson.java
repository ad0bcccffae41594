/*
 * Dashboard snapshot for the admin API: site mute and enable state, interface and update flags,
 * device counts, category mute flags, and multicast checker status with its planned and actual end
 * times. Jackson reads the status through a dedicated deserializer and moves both times as
 * fixed-pattern text.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AamResultStatus;
import com.dortedex.aam.admin.enums.AamResultStatusDeserializer;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DashboardDataJson {
    /**
     * Primitive flags default to false, so a property missing from the JSON reads as false.
     */
    @Schema(description = "True if site is muted.")
    private boolean siteMuted;
    @Schema(description = "True if site is enabled.")
    private boolean siteEnabled;
    @Schema(description = "True if selected interface is not valid.")
    private boolean invalidInterface;
    @Schema(description = "True if update is ready to be installed.")
    private boolean updateReady;
    @Schema(description = "Contains data about number of connected devices.")
    private DashboardDevicesData devicesData;
    @Schema(description = "Contains mute flags on categories.")
    private DashboardVolumesData volumesData;
    /**
     * Boxed, unlike the flags above, so it may be null.
     */
    @Schema(description = "True if multicast checker is running.")
    private Boolean multicastCheckerRunning;
    @JsonDeserialize(using = AamResultStatusDeserializer.class)
    private AamResultStatus multicastCheckerResultStatus;
    /**
     * Written and parsed as text with seconds precision and no zone offset. Output drops any
     * fractional seconds, and input in another layout fails to parse.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime plannedEndTime;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime endTime;
}
