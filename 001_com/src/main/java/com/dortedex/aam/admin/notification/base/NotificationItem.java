/*
 * Plain mutable message body for the websocket topics; Lombok generates its accessors, and
 * reloadNeeded stays false until it is set.
 */
package com.dortedex.aam.admin.notification.base;

import lombok.Getter;
import lombok.Setter;

/**
 * One change sent to websocket clients: the changed object, what happened to it (ADDED, UPDATED
 * or REMOVED), the topic it belongs to, and whether the client has to load everything again
 * instead (then data is null).
 *
 * @param <T> type of the changed object
 */
@Getter
@Setter
public class NotificationItem<T> {

    private T data;

    private String action;

    private String topic;

    private boolean reloadNeeded;
}
