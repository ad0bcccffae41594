/*
 * Answer that gives the server's local time together with the name of its time zone. The time zone
 * stays a plain string, not a parsed zone type.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Local date and time of the server, with the server's time zone.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LocalDateTimeJson {

    /**
     * The JSR-310 serializer and deserializer with this pattern make the value a string with whole
     * seconds and no offset, such as 2021-06-25T15:21:00. Input must match the same pattern.
     */
    @Schema(example = "2021-06-25T15:21:00", description = "Local date and time of the server")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime localDateTime;

    @Schema(example = "Europe/Prague", description = "Time zone of the server")
    private String timeZone;
}
