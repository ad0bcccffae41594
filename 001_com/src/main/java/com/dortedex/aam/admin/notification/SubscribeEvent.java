/*
 * Holds one decoded NOTIFY payload, mapped by Jackson with unknown fields ignored and the row
 * turned into text by its own setter.
 */
package com.dortedex.aam.admin.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Payload of a PostgreSQL NOTIFY on the "subscribe" channel: t the table, k the primary key of the
 * row, e the event code (1 insert, 2 update, 4 delete) and j the row as JSON. The row may come as
 * a JSON object or as a string holding one; it is kept as JSON text either way.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscribeEvent {

    private String t;

    private Integer k;

    private Integer e;

    /**
     * No Lombok setter, so Jackson and callers have only the JsonNode setter for j.
     */
    @Setter(AccessLevel.NONE)
    private String j;

    @JsonSetter("j")
    public void setJ(JsonNode j) {
        if (j == null || j.isNull()) {
            this.j = null;
        } else {
            // A string node gives its content without quotes and an object node gives its JSON
            // text; for example, the string node "{\"id\":1}" and the object node {"id":1} both
            // yield {"id":1}.
            this.j = j.isTextual() ? j.asText() : j.toString();
        }
    }
}
