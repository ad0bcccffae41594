/*
 * Jackson deserializer that turns a JSON string into one of the status constants by comparing it
 * with name(). All constants are gathered once into ALL_STATUSES, and each call scans that list in
 * order. Renaming a constant in any status enum changes which JSON names are accepted.
 */
package com.dortedex.aam.admin.enums;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

/**
 * Reads an {@link AamResultStatus} from its constant name. The status enums are searched in the
 * order general, FS, NET, MEDIA, CP, so a name found in several (UNKNOWN) gives the general one.
 * An unknown name gives {@link AamGeneralResultStatus#UNKNOWN}.
 */
public class AamResultStatusDeserializer extends JsonDeserializer<AamResultStatus> {

    /**
     * Built once when the class loads. The cast is needed because each values() array has its own
     * enum element type.
     */
    private static final List<AamResultStatus> ALL_STATUSES = Stream.of(
                    AamGeneralResultStatus.values(),
                    AamFsResultStatus.values(),
                    AamNetResultStatus.values(),
                    AamMediaResultStatus.values(),
                    AamCpResultStatus.values())
            .flatMap(Stream::of)
            .map(AamResultStatus.class::cast)
            .toList();

    @Override
    public AamResultStatus deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String name = parser.getValueAsString();
        // A JSON null, or a token with no string value, gives null rather than UNKNOWN.
        if (name == null) {
            return null;
        }
        // Names are matched case-sensitively with equals, so "ok" gives UNKNOWN, not OK.
        return ALL_STATUSES.stream()
                .filter(status -> status.name().equals(name))
                .findFirst()
                .orElse(AamGeneralResultStatus.UNKNOWN);
    }
}
