/*
 * Bean for JSON holding one day's opening hours: two LocalTime values that are written and read as
 * HH:mm text, plus a flag that says whether the day's hours apply.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.site;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalTimeSerializer;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Opening hours of one day, at minute precision. A day without an open time is closed. A close
 * time before the open time runs past midnight; 00:00 to 00:00 is the whole day.
 */
@Getter
@Setter
public class OpeningHoursDayJson {

    /**
     * The explicit serializer and deserializer make the HH:mm pattern apply to this LocalTime, so
     * seconds are dropped on output; 08:00:30 is written as 08:00.
     */
    @Schema(example = "08:00", description = "Opening time")
    @JsonFormat(pattern = "HH:mm", shape = JsonFormat.Shape.STRING)
    @JsonDeserialize(using = LocalTimeDeserializer.class)
    @JsonSerialize(using = LocalTimeSerializer.class)
    private LocalTime open;

    /**
     * A close time before the open time, e.g. 22:00 with open 20:00 reversed to open 22:00 and
     * close 06:00, spans midnight. Equal 00:00 values mean the whole day, not an empty span.
     */
    @Schema(example = "20:00", description = "Closing time")
    @JsonFormat(pattern = "HH:mm", shape = JsonFormat.Shape.STRING)
    @JsonDeserialize(using = LocalTimeDeserializer.class)
    @JsonSerialize(using = LocalTimeSerializer.class)
    private LocalTime close;

    /**
     * Boxed Boolean, so null can occur besides true and false.
     */
    @Schema(example = "true", description = "TRUE if the opening hours of the day apply")
    private Boolean active;
}
