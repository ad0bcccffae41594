/*
 * Plain mutable carrier of one change from the notification sources to the producers; Lombok adds
 * getters, setters and toString, and any field may be null.
 */
package com.dortedex.aam.admin.notification.base;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A change handed to a producer: the table and primary key of the changed row, the action, and
 * the row itself as JSON text (properties). File system events carry only the action and the
 * properties.
 */
@Getter
@Setter
@ToString
public class BaseEvent {

    private String table;

    private Integer primaryKey;

    private WsActionType action;

    private String properties;
}
