/*
 * Resolves the caller of the current request from the attributes of the bearer token in Spring
 * Security's context: the user from the userSID claim, the groups from the groups claim and the
 * login name from the username claim. getUserPermissions then merges the permissions of every role
 * mapped to that user and to those groups. The overloads that take a token attribute map use it
 * directly, and the others read it through getAuthentication.
 */
package com.dortedex.aam.admin.util.usermanagement;

import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.netspeaker.common.gen.enums.converter.SecEPermissionConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;

public class OauthPermissionUtil {
    private OauthPermissionUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Permissions collect in a set, so a permission granted by several roles or groups appears
     * once. A null user adds nothing, but aamGroups must not be null.
     */
    public static Set<SecEPermission> getUserPermissions(AamUser aamUser, List<AamGroup> aamGroups) {
        Set<SecEPermission> result = new HashSet<>();

        if (aamUser != null && aamUser.getSecUser().getSecRoleMaps() != null) {
            aamUser.getSecUser().getSecRoleMaps().forEach(roleMap ->
                    roleMap.getSecRole().getSecRolePermissions().forEach(rolePermission ->
                            result.add(new SecEPermissionConverter().convertToEntityAttribute(rolePermission.getType()))
                    )
            );
        }

        aamGroups.forEach(aamGroup ->
                aamGroup.getSecGroup().getSecRoleMaps().forEach(secRoleMaps ->
                        secRoleMaps.getSecRole().getSecRolePermissions().forEach(rolePermission ->
                                result.add(new SecEPermissionConverter().convertToEntityAttribute(rolePermission.getType()))
                        )
                )
        );

        return result;
    }

    /**
     * The userSID claim must be present, or toString throws. possibleWithoutRoles selects the DAO
     * lookup that also returns users who have no roles.
     */
    public static Optional<AamUser> getLoggedUser(Map<String, Object> tokenAttributes, AamUserDao aamUserDao, boolean possibleWithoutRoles) {
        String userSID = tokenAttributes.get("userSID").toString();
        if (possibleWithoutRoles) {
            return aamUserDao.findUserBySidWithOrWithoutRoles(userSID);
        }
        return aamUserDao.findUserBySid(userSID);
    }

    public static Optional<AamUser> getLoggedUser(AamUserDao aamUserDao, boolean possibleWithoutRoles) {
        try {
            return getLoggedUser(getAuthentication().getTokenAttributes(), aamUserDao, possibleWithoutRoles);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static List<AamGroup> getLoggedUserGroups(AamGroupDao aamGroupDao) {
        return getLoggedUserGroups(getAuthentication().getTokenAttributes(), aamGroupDao);
    }

    public static List<AamGroup> getLoggedUserGroups(Map<String, Object> tokenAttributes, AamGroupDao aamGroupDao) {
        List<AamGroup> aamGroups = new ArrayList<>();
        // The groups claim is cast unchecked to a list of SID strings and must be present. An
        // empty list skips the DAO call and returns an empty list.
        List<String> groupSids = (List<String>) tokenAttributes.get("groups");

        if (!groupSids.isEmpty()) {
            aamGroups = aamGroupDao.listBySids(groupSids);
        }
        return aamGroups;
    }

    public static BearerTokenAuthentication getAuthentication() {
        return (BearerTokenAuthentication) SecurityContextHolder.getContext().getAuthentication();
    }

    public static String getCurrentUsername(Map<String, Object> tokenAttributes) {
        String username = tokenAttributes.get("username").toString();
        return getAAMUsername(username);
    }

    /**
     * @return only suffix of username (if exists)
     */
    public static String getAAMUsername(String username) {
        if (username.contains("\\")) {
            //remove domain or host name prefix
            username = StringUtils.substringAfter(username, "\\");
        }
        return username;
    }

    public static String getCurrentUsername() {
        return getCurrentUsername(getAuthentication().getTokenAttributes());
    }
}
