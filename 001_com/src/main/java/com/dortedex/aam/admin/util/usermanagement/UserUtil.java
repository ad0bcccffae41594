package com.dortedex.aam.admin.util.usermanagement;

import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;

@Slf4j
public class UserUtil {

    private static final String DOMAIN_SUFFIX = "-DOMAIN";
    private static final String LOCAL_SUFFIX = "-LOCAL";

    private UserUtil() {
        // Utility class
        throw new IllegalStateException("Utility class");
    }

    /**
     * Reloads user from system
     *
     * @return user object of logged user
     */
    public static UserJson getUnknownUser(UserManagementService userManagementService) {
        BearerTokenAuthentication authentication = OauthPermissionUtil.getAuthentication();
        return getUnknownUser(authentication.getTokenAttributes(), userManagementService);
    }

    /**
     * Reloads user from system
     *
     * @return user object of logged user
     */
    public static UserJson getUnknownUser(Map<String, Object> tokenAttributes, UserManagementService userManagementService) {
        String sid = tokenAttributes.get("userSID").toString();
        String username = OauthPermissionUtil.getCurrentUsername(tokenAttributes);

        UserJson user = null;
        try {
            // get new user identification only for LOCAL sec_user
            user = userManagementService.getUser(username, false);
        } catch (AxisErrorException ex) {
            // A missing local user is expected here, so it is only logged at debug level.
            log.debug("Could not find user on local computer.");
        }

        // A local account may share the name but not the SID of the token's user. In that case,
        // and when no local user is found, the domain lookup decides.
        if (user == null || !user.getSid().equals(sid)) {
            // new user identification only for DOMAIN sec_user
            user = userManagementService.getUser(username, true);
        }
        return user;
    }

    /**
     * Creates a new user from the current security context.
     *
     * @param tokenAttributes         containing the current user's details.
     * @param secUsersDao             the DAO for SecUsers entities.
     * @param aamUserDao              the DAO for AamUser entities.
     * @param secRoleMapsDao          the DAO for SecRoleMaps entities.
     * @param userManagementService   the service for managing user operations.
     * @throws AxisErrorException if there is an error in creating the user, particularly if the username is already taken.
     */
    public static void createNewUnknownUser(Map<String, Object> tokenAttributes,
                                            SecUsersDao secUsersDao, AamUserDao aamUserDao,
                                            SecRoleMapsDao secRoleMapsDao, UserManagementService userManagementService) {

        UserJson userJson = getUnknownUser(tokenAttributes, userManagementService);
        createNewAamUser(userJson, secUsersDao, aamUserDao, secRoleMapsDao, userManagementService);
    }

    /**
     * Creates a new user based on the provided {@link UserJson} object.
     * This method saves the user details to the database, assigns roles if available,
     * and ensures that the user is stored in {@link AamUser}.
     *
     * @param userJson                the {@link UserJson} object containing user details
     * @param secUsersDao             the DAO for SecUsers entities
     * @param aamUserDao              the DAO for AAM user entities
     * @param secRoleMapsDao          the DAO for role mappings
     * @throws AxisErrorException if a username conflict occurs during user creation
     *
     * <p><b>Processing Steps:</b></p>
     * <ul>
     *   <li>Constructs a new {@link SecUsers} instance from the given user JSON.</li>
     *   <li>Saves the user details to the database.</li>
     *   <li>Assigns roles to the user if available.</li>
     *   <li>Stores the user details in {@link AamUser}.</li>
     * </ul>
     */
    public static void createNewAamUser(UserJson userJson, SecUsersDao secUsersDao,
                                        AamUserDao aamUserDao, SecRoleMapsDao secRoleMapsDao,
                                        UserManagementService userManagementService) {

        // Create and populate SecUsers entity
        SecUsers secUser = new SecUsers();
        String loginPrefix = userJson.isDomain() ? userManagementService.getDomainName() + "\\"
                : userManagementService.getHostName() + "\\";

        secUser.setLogin(loginPrefix + userJson.getUsername());
        secUser.setName(userJson.getFullName());
        secUser.setOwnerType(SecEUserOwnerType.MAIN.getCode());
        secUser.setOwnerId(0);
        secUser.setLanguage(null);

        // Save the new SecUsers entity to the database
        try {
            secUsersDao.saveSecUser(secUser);
        } catch (SaveException e) {
            // If username is taken in db, create it only if not exists in windows

            // Retrieve existing AAM user based on the username
            Optional<AamUser> aamUserOpt = aamUserDao.findUserByUsernameWithOrWithoutRoles(userJson.getUsername(), userJson.isDomain());
            if (aamUserOpt.isEmpty()) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                        GeneralExceptionCodes.USERNAME_TAKEN, HttpStatus.CONFLICT.value()));
            }

            AamUser aamUser = aamUserOpt.get();
            UserJson systemUser = userManagementService.getUserBySID(aamUser.getSid(), aamUser.isIsdomain());

            // Delete the existing user from aam db if mismatch between db & system
            if (systemUser == null || !systemUser.getUsername().equals(aamUser.getUsername())) {
                aamUserDao.delete(aamUser.getId());
            }

            secUsersDao.saveSecUser(secUser);
        }

        // Assign roles to the user if available
        if (userJson.getRoles() != null) {
            // Role maps need the generated SecUsers id, so they can only be created after the
            // save.
            userJson.getRoles().forEach(roleJson ->
                    RoleUtil.createSecRoleMap(roleJson.getId(), secUser.getId(), SecESourceType.USER, secRoleMapsDao)
            );
        }

        // Save user details in AamUser entity
        AamUser aamUser = new AamUser();
        aamUser.setSid(userJson.getSid());
        aamUser.setFullname(userJson.getFullName());
        aamUser.setUsername(userJson.getUsername());
        aamUser.setIsdomain(userJson.isDomain());
        // The AamUser is saved last and linked to the SecUsers row through secuserid.
        aamUser.setSecuserid(secUser.getId());

        aamUserDao.save(aamUser);
    }

    public static boolean isDomain(String secUsersLogin, UserManagementService userManagementService) {
        // login ending with domain suffix
        return secUsersLogin.endsWith(DOMAIN_SUFFIX)
                // login starting with domain
                || userManagementService.getDomainName() != null && secUsersLogin.startsWith(userManagementService.getDomainName());
    }

    public static String getUserName(SecUsers secUsers, UserManagementService userManagementService) {
        String login = secUsers.getLogin();
        String hostName = userManagementService.getHostName();
        String domainName = userManagementService.getDomainName();
        // The suffix forms are checked before the prefix forms, and the domain before the host.
        // For example, "user1-DOMAIN" gives "user1".
        if (login.endsWith(DOMAIN_SUFFIX))
            return login.substring(0, login.length() - DOMAIN_SUFFIX.length());
        else if (login.endsWith(LOCAL_SUFFIX))
            return login.substring(0, login.length() - LOCAL_SUFFIX.length());
        else if (domainName != null && login.startsWith(domainName))
            return login.substring(domainName.length() + 1);
        else if (login.startsWith(hostName))
            return login.substring(hostName.length() + 1);
        else
            return login;
    }

    public static String getFullName(SecUsers secUsers, UserManagementService userManagementService) {
        // A blank stored name falls back to the username derived from the login.
        return StringUtils.isBlank(secUsers.getName()) ? getUserName(secUsers, userManagementService) : secUsers.getName();
    }
}
