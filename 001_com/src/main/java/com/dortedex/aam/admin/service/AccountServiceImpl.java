/*
 * Builds the account view for the logged-in user and updates that user's language. The view
 * combines profile fields, the current license status, the tabs the user's permissions allow, the
 * union of direct and group roles, and the global calendar. When the logged-in identity has no AAM
 * user record yet, both reading and updating the account create one from the unknown-user data
 * with no roles, so even a read can write to the database.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccountJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.enums.AamPermissionTabs;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;
import com.dortedex.aam.admin.service.usermanagement.UserManagementService;
import com.dortedex.aam.admin.settings.license.AamL2PermissionTabs;
import com.dortedex.aam.admin.settings.license.SchedulingPermissionTabs;
import com.dortedex.aam.admin.settings.license.SettingsPermissionTabs;
import com.dortedex.aam.admin.settings.license.TabL1Json;
import com.dortedex.aam.admin.settings.license.TabL2Json;
import com.dortedex.aam.admin.util.LicenseUtil;
import com.dortedex.aam.admin.util.usermanagement.OauthPermissionUtil;
import com.dortedex.aam.admin.util.usermanagement.UserUtil;

import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class AccountServiceImpl implements AccountService {

    /**
     * Only the top-level tabs listed here have second-level tabs; each maps to the enum class
     * whose constants become those sub-tabs.
     */
    private static final Map<AamPermissionTabs, Class<? extends Enum<? extends AamL2PermissionTabs>>> subTabMapping = Map.of(
            AamPermissionTabs.SYSTEM_SETTINGS, SettingsPermissionTabs.class,
            AamPermissionTabs.SCHEDULING_AND_DESTINATIONS, SchedulingPermissionTabs.class);

    private final AamUserDao aamUserDao;
    private final SecUsersDao secUsersDao;
    private final AamGroupDao aamGroupDao;
    private final UserManagementService userManagementService;
    private final GlobalSettingsService globalSettingsService;
    private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;
    private final DbItfActiveInstancesDao dbItfActiveInstancesDao;

    /**
     * Copies id, name and the default flag of a security role into its JSON form.
     */
    public static final Function<SecRoles, RoleJson> SEC_ROLES_TO_ROLE_JSON = secRoles -> {
        final RoleJson roleJson = new RoleJson();
        roleJson.setId(secRoles.getId());
        roleJson.setName(secRoles.getName());
        roleJson.setIsDefault(secRoles.getIsdefault());
        return roleJson;
    };

    @Override
    public AccountJson getCurrentUserAccount() {
        final Optional<AamUser> aamUserOpt = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        final List<AamGroup> aamGroupList = OauthPermissionUtil.getLoggedUserGroups(aamGroupDao);
        // Permissions are computed from the user, possibly null, together with the user's groups.
        final Set<SecEPermission> permissions = OauthPermissionUtil.getUserPermissions(aamUserOpt.orElse(null), aamGroupList);

        return prepareAccountInfo(aamUserOpt.orElse(null), aamGroupList, permissions);
    }

    @Override
    public void updateCurrentUserAccount(AccountJson accountJson) {
        final Optional<AamUser> aamUserOpt = OauthPermissionUtil.getLoggedUser(aamUserDao, true);
        // An existing user gets the SecUsers row loaded by id and only the language changed and
        // saved.
        if(aamUserOpt.isPresent()) {
            final AamUser aamUser = aamUserOpt.get();
            final SecUsers secUsers = secUsersDao.getSecUser(aamUser.getSecUser().getId());
            secUsers.setLanguage(accountJson.getLanguage());
            secUsersDao.saveSecUser(secUsers);
        }
        else {
            // With no user record, one is created from the unknown-user data; the language from
            // the request is not applied on this path.
            final UserJson userInfo = UserUtil.getUnknownUser(userManagementService);
            userInfo.setRoles(Collections.emptyList());
            UserUtil.createNewAamUser(userInfo, secUsersDao, aamUserDao, null, userManagementService);
        }
    }

    private AccountJson prepareAccountInfo(AamUser aamUser, List<AamGroup> aamGroups, Set<SecEPermission> permissions) {
        final AccountJson result = new AccountJson();

        if (aamUser != null) {
            result.setUsername(aamUser.getUsername());
            result.setFullName(aamUser.getFullname());
            result.setComment(aamUser.getComment());
            result.setLanguage(aamUser.getSecUser().getLanguage());
        }
        else {
            final UserJson userJson = UserUtil.getUnknownUser(userManagementService);
            result.setUsername(userJson.getUsername());
            result.setFullName(userJson.getFullName());
            result.setComment(userJson.getComment());
            userJson.setRoles(Collections.emptyList());
            UserUtil.createNewAamUser(userJson, secUsersDao, aamUserDao, null, userManagementService);
        }

        final Optional<LicAxisLicenceStates> licAxisLicenceStates = licAxisLicenceStatesDao.getCurrent();
        result.setLicenseStatus(LicenseUtil.transformToJson(licAxisLicenceStates));

        // Any license status other than NON_LICENSED counts as licensed, including states the
        // license utility maps from an empty current record.
        final boolean licensed = result.getLicenseStatus().getStatus() != LicEAxisStatus.NON_LICENSED;
        final Set<TabL1Json> authorizedTabs = prepareAuthorizedTabs(permissions, licensed);
        result.setAuthorizedTabs(authorizedTabs);

        result.setRoles(getRoles(aamUser, aamGroups));
        result.setCalendar(globalSettingsService.getCalendar());

        return result;
    }

    /**
     * A tab is kept only if the user holds all of its required permissions; for example, a tab
     * needing A and B is dropped for a user holding just A.
     */
    private Set<TabL1Json> prepareAuthorizedTabs(Set<SecEPermission> permissions, boolean licensed) {
        final Set<AamPermissionTabs> permissionTabs = Arrays.stream(AamPermissionTabs.values())
                .filter(tab -> new HashSet<>(permissions).containsAll(tab.getPermissions()))
                .collect(Collectors.toSet());
        return permissionTabs.stream().map(tab -> transformToJson(tab, licensed)).collect(Collectors.toSet());
    }

    private TabL1Json transformToJson(AamPermissionTabs tab, boolean licensed) {
        // Tabs that need a license are still returned when unlicensed, only marked disabled.
        final boolean enabled = licensed || !tab.isLicenseNeeded();
        final List<TabL2Json> l2Tabs = generateTabsL2(tab, licensed);
        return new TabL1Json(tab, enabled, l2Tabs);
    }

    private List<TabL2Json> generateTabsL2(AamPermissionTabs tab, boolean licensed) {
        // Sub-tabs are every constant of the mapped enum, each enabled by the same license rule
        // and not filtered by permission; tabs without a mapping get an empty list.
        final Class<? extends Enum<? extends AamL2PermissionTabs>> l2TabClass = subTabMapping.get(tab);
        if (l2TabClass != null) {
            return Arrays.stream(l2TabClass.getEnumConstants())
                    .map(l2Tab -> new TabL2Json((AamL2PermissionTabs) l2Tab, licensed || !((AamL2PermissionTabs) l2Tab).isLicenseNeeded()))
                    .toList();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Collects direct roles first, then adds each group's roles whose id is not yet present, so a
     * user with role 3 in a group holding roles 3 and 7 ends up with 3 and 7.
     */
    private Set<RoleJson> getRoles(AamUser aamUser, List<AamGroup> aamGroups) {
        final Set<RoleJson> result = new HashSet<>();

        if (aamUser != null && aamUser.getSecUser().getSecRoleMaps() != null) {
            result.addAll(aamUser.getSecUser().getSecRoleMaps().stream()
                    .map(item -> SEC_ROLES_TO_ROLE_JSON.apply(item.getSecRole())).toList());
        }

        // The id check runs against the roles collected before each group's batch is added, since
        // addAll happens only after the stream finishes.
        aamGroups
                .forEach(item ->
                        result.addAll(item
                                .getSecGroup()
                                .getSecRoleMaps()
                                .stream()
                                .filter(secRoleMaps -> result.stream().noneMatch(s -> s.getId().equals(secRoleMaps.getRoleid())))
                                .map(secRoleMap -> SEC_ROLES_TO_ROLE_JSON.apply(secRoleMap.getSecRole()))
                                .toList()));

        return result;
    }
}
