/*
 * Carries one playback event log entry, holding its event code and the name of the played file on
 * top of the shared event-log fields.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.EventCategory;
import com.dortedex.aam.admin.enums.PlaybackEventType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Representation of report to the UI
 *
 */

@Getter
@Setter
public class PlaybackEventLogItem extends AbstractEventLogItem {
    @Schema(description = "Code of event", implementation = PlaybackEventType.class)
    private PlaybackEventType event;
    @Schema(description = "Name of played file")
    private String itemName;

    /**
     * Sets the inherited category to PLAYBACK, so each instance built with this constructor is
     * tagged as a playback event.
     */
    public PlaybackEventLogItem() {
        category = EventCategory.PLAYBACK;
    }
}
