/*
 * Notification bean built through the no-args constructor and the setters. The type enum tells the
 * client what happened and time tells it when.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserNotifyType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A notification for the user, to be confirmed by its id.
 */
@Getter
@Setter
@NoArgsConstructor
public class NotificationJson {

    /**
     * A Long, unlike the Integer ids of the other payloads here.
     */
    @Schema(example = "7", description = "ID of notification")
    private Long id;

    @Schema(description = "Type of notification")
    private NetspkEAamUserNotifyType type;

    /**
     * Written and read as a string like 2021-06-25T15:21:00 by the JSR-310 serializers with this
     * pattern, so it carries no offset and no fraction of a second.
     */
    @Schema(example = "2021-06-25T15:21:00", description = "Time of notification")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private LocalDateTime time;
}
