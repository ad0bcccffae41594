/*
 * Carries the licence state to the REST client as a plain Jackson bean whose four fields are read
 * and written through Lombok getters, setters and constructors.
 */
package com.dortedex.aam.admin.settings.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatusReason;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Licence state of the server as LicenseUtil reads it from the licence state record: the status,
 * why it is not licensed (null while licensed or in trial), and the expiry and warning dates of
 * the part that decides the status. It only reports the state; granting access is the licence
 * check's job.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LicenseStatusJson {

    /**
     * The Schema example and descriptions only shape the OpenAPI document; they do not restrict
     * which values Jackson accepts.
     */
    @Schema(example = "TRIAL", description = "Licence status")
    private LicEAxisStatus status;

    @Schema(example = "TRIAL_EXPIRED", description = "Reason of the status when not licensed or in grace")
    private LicEAxisStatusReason reason;

    /**
     * Written and read as text of the pattern yyyy-MM-dd'T'HH:mm:ss, so seconds are kept but
     * fractions of a second and any zone are not carried; the explicit serializer and deserializer
     * make this independent of the mapper's default date handling.
     */
    @Schema(description = "When the deciding licence, trial or grace period expires")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime expiry;

    /**
     * Same text format and serializers as expiry.
     */
    @Schema(description = "From when the user is warned of the expiry")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime warning;
}
