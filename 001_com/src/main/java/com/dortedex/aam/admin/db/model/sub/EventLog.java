package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.enums.EventHistoryType;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * This class represents one event log for history or for audit.
 * Log items are associated with other items.
 */
@Getter
@Setter
@Builder
public class EventLog {
    private Integer   id;
    private EventHistoryType type;
    /**
     * LocalDateTime has no zone or offset, so writers and readers must agree on which zone the
     * time is in.
     */
    private LocalDateTime    time;
    private Integer   ownerId;
    private Integer   ownerType;
    private Integer   objectId;
    private Integer   objectType;
    private Integer   event;
    private Integer   tags;
    /** Contains port number for alarm event or failed user name for failed login event. */
    private String    specific;
    /** Integer value stored in specific attribute when specific is not of string type. */
    private Integer   specificEvent;
    /** State - success or fail */
    private Integer   resultType;
    /** Denied reason */
    private Integer   resultId;
    /** ID of something that next item is related to */
    private Integer   sourceId;
    /** Element type of the item that is mentioned in sourceID */
    private Integer   sourceType;
    /** Human readable name of mentioned source */
    private String    sourceName;
    /** Secondary type - e.g. group which is derived from type of source */
    private Integer   sourceCategoryType;
    /** For events related to device prop store property id on the device */
    private Integer    propId;
    /** Path to file where large string is stored. */
    private String     filePath;
    private Integer   status;
    private Integer   duration;
    /** Used for CALL events. Group that was called. */
    private String     mCastGroup;
    /** Used for CALL events. Port of multicast group that was called */
    private Integer    mCastPort;
    /** Used for FW update events. Number of devices in this batch. */
    private Integer    devCount;
    /** Used for FW update events. Number of failed devices in this batch. */
    private Integer    failedCount;
    /** Used for FW update events. Type of devices */
    private Integer    deviceType;
}
