/*
 * Reads and confirms notifications of the currently logged-in user, who is found through
 * OauthPermissionUtil. Both methods load that user's notifications through the notify DAO: reading
 * maps them to JSON, and confirming stores a confirmation row for one of them.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.NotificationJson;
import com.dortedex.aam.admin.api.json.UserNotificationsJson;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamUserNotify;
import com.dortedex.aam.admin.db.model.sub.AamUserNotifyConfirm;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamUserNotifyConfirmDao;
import com.dortedex.aam.admin.orm.dao.AamUserNotifyDao;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class UserNotificationsServiceImpl implements UserNotificationsService {

    private AamUserDao aamUserDao;
    private AamUserNotifyDao aamUserNotifyDao;
    private AamUserNotifyConfirmDao aamUserNotifyConfirmDao;

    /**
     * Copies only id, type and time into the JSON; no other field of the notification is exposed.
     */
    public static final Function<AamUserNotify, NotificationJson> TO_JSON = aamUserNotify -> {
        NotificationJson notificationJson = new NotificationJson();
        notificationJson.setId(aamUserNotify.getId());
        notificationJson.setType(aamUserNotify.getTypeEnum());
        notificationJson.setTime(aamUserNotify.getTime());
        return notificationJson;
    };

    @Override
    public UserNotificationsJson getUserNotifications() {
        UserNotificationsJson result = new UserNotificationsJson();
        Optional<AamUser> aamUserOpt = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        // Without a logged-in user, the result is returned with its notifications never set.
        if (aamUserOpt.isPresent()) {
            List<AamUserNotify> aamUserNotifies = aamUserNotifyDao.loadForUser(aamUserOpt.get().getId());
            result.setNotifications(aamUserNotifies.stream().map(TO_JSON).toList());
        }

        return result;
    }

    @Override
    public void confirm(Long id) {
        Optional<AamUser> aamUserOpt = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        if (aamUserOpt.isPresent()) {
            Integer userId = aamUserOpt.get().getId();
            List<AamUserNotify> aamUserNotifies = aamUserNotifyDao.loadForUser(userId);
            // The id is checked against the user's own notifications, so the id of another user's
            // notification, or a null id, saves nothing and raises no error.
            Optional<AamUserNotify> aamUserNotifyOpt = aamUserNotifies.stream().filter(aamUserNotify -> aamUserNotify.getId().equals(id)).findFirst();
            if (aamUserNotifyOpt.isPresent()) {
                aamUserNotifyConfirmDao.save(new AamUserNotifyConfirm(userId, id));
            }
        }
    }
}
