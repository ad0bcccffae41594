/*
 * Bean for a short change notice with an integer id and type and operation strings, all unset
 * until the setters fill them; toString prints all three.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A database change in short: the primary key of the row, its table (type) and the operation
 * INSERT, UPDATE or DELETE.
 */
@Getter
@Setter
@ToString
public class BasicNotificationEvent {

    private Integer id;

    private String type;

    private String operation;
}
