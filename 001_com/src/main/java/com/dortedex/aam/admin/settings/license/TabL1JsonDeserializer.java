/*
 * Builds a TabL1Json from a JSON tree. It reads the parent type and enabled flag, then turns each
 * l2Tabs entry into a TabL2Json whose enum class is chosen by the parent type.
 */
package com.dortedex.aam.admin.settings.license;

import com.dortedex.aam.admin.enums.AamPermissionTabs;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TabL1JsonDeserializer extends JsonDeserializer<TabL1Json> {
    @Override
    public TabL1Json deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        ObjectCodec codec = p.getCodec();
        JsonNode node = codec.readTree(p);

        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // text; a missing type field leaves node.get returning null, so parsing fails there.
        AamPermissionTabs type = AamPermissionTabs.valueOf(node.get("type").asText());
        boolean enabled = node.get("enabled").asBoolean();

        List<TabL2Json> l2Tabs = new ArrayList<>();
        JsonNode l2Array = node.get("l2Tabs");

        // A missing or non-array l2Tabs gives an empty list rather than null.
        if (l2Array != null && l2Array.isArray()) {
            for (JsonNode l2 : l2Array) {
                String enumValue = l2.get("type").asText();
                boolean l2Enabled = l2.get("enabled").asBoolean();
                // Only SCHEDULING_AND_DESTINATIONS and SYSTEM_SETTINGS accept second-level
                // entries; any other parent with at least one entry raises JsonMappingException,
                // while an empty array still passes because the switch is never reached.
                final AamL2PermissionTabs l2Enum = switch (type) {
                    case SCHEDULING_AND_DESTINATIONS -> SchedulingPermissionTabs.valueOf(enumValue);
                    case SYSTEM_SETTINGS -> SettingsPermissionTabs.valueOf(enumValue);
                    default -> throw new JsonMappingException(p, "Unknown parent type: " + type);
                };

                l2Tabs.add(new TabL2Json(l2Enum, l2Enabled));
            }
        }

        return new TabL1Json(type, enabled, l2Tabs);
    }
}
