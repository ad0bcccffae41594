/*
 * Records a user event in the login history from an opaque token. The token is introspected into a
 * principal, and the principal's attributes are matched to an application user. When no user
 * matches, an unknown user is created and looked up again. A history row holding the event, the
 * current time and the user's security id is then saved. Blank or rejected tokens end the call
 * with no row and no log message.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamUserLoginHistory;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamUserLoginHistoryDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;
import com.dortedex.aam.admin.util.usermanagement.UserUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamUserEvent;

import java.time.LocalDateTime;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.server.resource.introspection.BadOpaqueTokenException;

@Slf4j
public class LoginLogUtil {

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private LoginLogUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Callers can use these keys to name token kinds; the log method itself never reads them.
     */
    public static final String TOKEN = "token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";

    public static void log(NetspkEAamUserEvent e, String token, CustomOpaqueTokenIntrospector introspector,
                           AamUserLoginHistoryDao aamUserLoginHistoryDao, SecUsersDao secUsersDao, AamUserDao aamUserDao,
                           SecRoleMapsDao secRoleMapsDao, UserManagementService userManagementService) {
        // A blank token returns before any introspection, so no history row is written.
        if (StringUtils.isBlank(token)) {
            return;
        }
        OAuth2AuthenticatedPrincipal principal;
        try {
            principal = introspector.introspect(token);
        } catch (BadOpaqueTokenException exception) {
            return;
        }
        // Try to find the user. If not found, create a new unknown user and look it up again
        Optional<AamUser> aamUserOpt =  OauthPermissionUtil.getLoggedUser(principal.getAttributes(), aamUserDao, true);
        if(aamUserOpt.isEmpty()){
            // A second lookup is needed because createNewUnknownUser returns nothing. If the
            // created user still cannot be found, the warning branch below runs.
            UserUtil.createNewUnknownUser(principal.getAttributes(), secUsersDao, aamUserDao, secRoleMapsDao, userManagementService);
            aamUserOpt =  OauthPermissionUtil.getLoggedUser(principal.getAttributes(), aamUserDao, true);
        }
        if(aamUserOpt.isPresent()) {
            AamUserLoginHistory aamUserLoginHistory = new AamUserLoginHistory();
            aamUserLoginHistory.setEventEnum(e);
            // The time is the server's local date-time with no zone attached.
            aamUserLoginHistory.setTime(LocalDateTime.now());
            aamUserLoginHistory.setUserid(aamUserOpt.get().getSecuserid());
            aamUserLoginHistoryDao.save(aamUserLoginHistory);
        }else {
            log.warn("Failed to log data about user login");
        }
    }
}
