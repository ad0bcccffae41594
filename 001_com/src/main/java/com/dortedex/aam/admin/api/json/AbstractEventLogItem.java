/*
 * Common base of the event log entries. The oneOf schema names three subclasses, and category is
 * protected so they can set it. Time travels as a text string with milliseconds and no zone.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.EventCategory;
import com.dortedex.aam.admin.enums.EventSeverity;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.common.enums.DbitfEUpdateType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(oneOf = {ConfigurationEventLogItem.class, PlaybackEventLogItem.class, SystemEventLogItem.class})
public abstract class AbstractEventLogItem {

    @Schema(description = "Id of event")
    private String id;

    @Schema(description = "Event category", implementation = EventCategory.class)
    protected EventCategory category;

    // INFO is the default, so an entry that never sets a severity is reported as INFO.
    @Schema(description = "Severity level of the event", implementation = EventSeverity.class)
    private EventSeverity severity = EventSeverity.INFO;

    @Schema(description = "Id of origin which triggered the event.")
    private String originKey;

    @Schema(description = "Key of object")
    private String objectKey;

    @Schema(description = "Type of object")
    private DbitfEUpdateType objectType;

    // The pattern writes seconds plus three digits of milliseconds with no offset, so the zone is
    // left to the reader.
    @Schema(description = "Date and time of event occurrence")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    private LocalDateTime time;

    protected AbstractEventLogItem() {}

    // setTime is written by hand, so Lombok does not generate one; its repeated annotations make
    // Jackson parse the same pattern through the setter.
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    public void setTime(LocalDateTime time) {
        this.time = time;
    }
}
