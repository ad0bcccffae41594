/*
 * Converts DagSocketMessage to and from JSON for the web socket, with one Jackson mapper per
 * instance.
 */
package net.veltano.neo.dagr.websocket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.atmosphere.config.managed.Decoder;
import org.atmosphere.config.managed.Encoder;

public final class DagSocketMessageEncoderDecoder implements Encoder<DagSocketMessage, String>, Decoder<String, DagSocketMessage> {

    private final ObjectMapper mapper = new ObjectMapper();

    public DagSocketMessageEncoderDecoder() {
        // Unknown JSON fields are ignored instead of failing decode, and null fields are omitted
        // when encoding.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
    @Override
    public DagSocketMessage decode(String s) {
        try {
            return mapper.readValue(s, DagSocketMessage.class);
        } catch (IOException e) {
            // Jackson's checked IOException is rethrown wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String encode(DagSocketMessage dagSocketMessage) {
        try {
            return mapper.writeValueAsString(dagSocketMessage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
