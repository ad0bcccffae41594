package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.EventCategory;
import com.dortedex.aam.admin.enums.SystemEventType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * SystemEventLogItem is a class that represents a log item for system-related events.
 * It extends the AbstractEventLogItem class and provides additional fields specific to system events.
 * This class is used for serialization/deserialization of system event log items in the API.
 */
@Getter @Setter
public class SystemEventLogItem extends AbstractEventLogItem {
  /**
   * Code of the system event.
   * This field is of type {@link SystemEventType} and represents the type of system event that occurred.
   */
  @Schema(description = "Code of event", implementation = SystemEventType.class)
  private SystemEventType event;

  /**
   * Additional data for the event.
   * This field can contain any additional information related to the event.
   * The structure of this field may vary depending on the type of event.
   */
  @Schema(description = "Additional data for the event")
  private Object eventData;

  /**
   * Constructor for SystemEventLogItem.
   * Initializes the category to {@link EventCategory#SYSTEM}.
   */
  public SystemEventLogItem() {
    // Set in the no-arg constructor so that every instance, including ones a JSON library builds
    // through this constructor, reports the SYSTEM category without the caller setting it.
    this.category = EventCategory.SYSTEM;
  }
}
