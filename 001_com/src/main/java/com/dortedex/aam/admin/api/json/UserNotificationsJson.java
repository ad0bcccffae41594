/*
 * Holds a list of NotificationJson items as a bean with Lombok getters, setters and a no-argument
 * constructor.
 */
package com.dortedex.aam.admin.api.json;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class UserNotificationsJson {

   /**
    * List of {@link NotificationJson}
    */
   List<NotificationJson> notifications;

}
