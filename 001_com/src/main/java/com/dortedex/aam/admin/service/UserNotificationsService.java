/*
 * Declares reading and confirming the logged-in user's notifications.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.UserNotificationsJson;

public interface UserNotificationsService {
    UserNotificationsJson getUserNotifications();
    void confirm(Long id);
}
