/*
 * Describes one stream session for JSON: the source it plays, its StreamStatus, optional error
 * details and a timestamp to the minute. Unlike its neighbours it neither extends DirtyFieldJson
 * nor has field-name constants.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.StreamStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SessionJson {
    private Integer id;
    private Integer sourceId;
    private String sourceName;
    private StreamStatus status;
    private ErrorJson errorData;
    /**
     * Written and read as a string such as 2021-06-25T15:21, so seconds are dropped on output, and
     * input that carries seconds does not match the pattern.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm")
    private LocalDateTime time; // 2021-06-25T15:21

    /**
     * Repeats the field's deserializer and pattern on the setter, so a change to the format
     * belongs in both places.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm")
    public void setTime(final LocalDateTime time) {
        this.time = time;
    }
}
