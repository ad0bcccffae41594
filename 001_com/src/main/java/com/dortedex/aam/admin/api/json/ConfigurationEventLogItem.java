/*
 * Event log entry for configuration changes that pairs a configuration log type with free-form
 * event data.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.EventCategory;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfigurationEventLogItem
    extends AbstractEventLogItem {
    @Schema(description = "Code of event", implementation = NetspkEAamConfigLogType.class)
    private NetspkEAamConfigLogType event;
    @Schema(description = "Object which contains additional data about the event")
    private Object eventData;

    /**
     * Sets the inherited category, so callers never need to set CONFIGURATION themselves.
     */
    public ConfigurationEventLogItem() {
        category = EventCategory.CONFIGURATION;
    }
}
