/*
 * Holds two nullable LocalTime values that Jackson reads and writes as HH:mm strings through
 * explicit JSR-310 serializers.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.scheduler;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A time window of a day, at minute precision ("10:30"). Without an end time the source plays
 * once from the start time.
 */
@Getter
@Setter
@NoArgsConstructor
public class SpecificTimeJson {

    /**
     * Seconds are dropped on output, and "10:30:15" does not fit the pattern, so reading a value
     * with seconds fails.
     */
    @Schema(example = "10:30", description = "Start time")
    @JsonFormat(pattern = "HH:mm", shape = JsonFormat.Shape.STRING)
    @JsonDeserialize(using = LocalTimeDeserializer.class)
    @JsonSerialize(using = LocalTimeSerializer.class)
    private LocalTime startTime;

    /**
     * Nothing here checks that endTime comes after startTime; for example, 23:00 to 01:00 is
     * accepted as given.
     */
    @Schema(example = "11:30", description = "End time (optional)")
    @JsonFormat(pattern = "HH:mm", shape = JsonFormat.Shape.STRING)
    @JsonDeserialize(using = LocalTimeDeserializer.class)
    @JsonSerialize(using = LocalTimeSerializer.class)
    private LocalTime endTime;
}
