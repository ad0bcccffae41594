/*
 * Turns the JSON row text of a database notification event into a typed object using one shared
 * Jackson mapper. parseProperties reads the event's properties and returns null instead of
 * throwing when the data is empty or does not fit. RowTimestampDeserializer, registered for
 * LocalDateTime, normalises the timestamp text the database writes. A configured ObjectMapper is
 * thread-safe for reading, so the single static instance serves every producer.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import lombok.extern.slf4j.Slf4j;

/**
 * Helpers for the producers that turn database notifications into websocket messages.
 */
@Slf4j
public class NotificationUtil {

    /**
     * Reads rows as the database writes them: columns are snake_case, unknown columns are skipped,
     * and timestamps may carry an offset or a space instead of the "T".
     */
    private static final ObjectMapper ROW_MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .addModule(new SimpleModule().addDeserializer(LocalDateTime.class, new RowTimestampDeserializer()))
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
            .build();

    private NotificationUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The event's row data read into type. Null when the event has no data or the data does not
     * fit the type; the failure is logged.
     */
    public static <T> T parseProperties(BaseEvent event, Class<T> type) {
        // The event itself must not be null; only its properties are checked.
        String properties = event.getProperties();
        if (properties == null || properties.isBlank()) {
            return null;
        }
        try {
            // With snake_case naming, a column created_at fills createdAt, extra columns are
            // skipped, and an empty string for an object-valued field becomes null.
            return ROW_MAPPER.readValue(properties, type);
        } catch (IOException e) {
            log.error("Cannot read notification data of table {} as {}: {}", event.getTable(), type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    private static final class RowTimestampDeserializer extends JsonDeserializer<LocalDateTime> {
        @Override
        public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            String text = parser.getValueAsString();
            if (text == null || text.isBlank()) {
                return null;
            }
            // The database may separate date and time with a space, so "yyyy-MM-dd HH:mm:ss"
            // becomes "yyyy-MM-ddTHH:mm:ss", which ISO parsing accepts.
            String iso = text.trim().replace(' ', 'T');
            try {
                // A value without an offset is taken as local time with no zone conversion.
                return LocalDateTime.parse(iso);
            } catch (DateTimeParseException e) {
                // An hour-only offset such as "+02" is not ISO, so ":00" is appended to make
                // "+02:00"; "+05:30" and "Z" pass unchanged. The instant is then moved into the
                // JVM's default zone and the offset dropped, so the result depends on the server's
                // time zone.
                String offsetIso = iso.matches(".*[+-]\\d{2}$") ? iso + ":00" : iso;
                return OffsetDateTime.parse(offsetIso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
        }
    }
}
