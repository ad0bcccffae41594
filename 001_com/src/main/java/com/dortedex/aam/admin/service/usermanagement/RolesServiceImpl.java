/*
 * Handles role administration: it lists web roles, builds a detailed view of one role, and removes
 * members from a role. The detailed view holds the role's permissions, the UI tabs those
 * permissions unlock, and its member users and groups. Reads go through the security-role DAO and
 * the AAM user and group DAOs, reusing the JSON mappers of the sibling user, group and
 * user-management services. Removal works on the role-map rows that link a role to security user
 * or group ids. It then clears users and groups left without any role and evicts the token
 * introspector's cache, all within one transaction.
 */
package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.RoleInfoJson;
import com.dortedex.aam.admin.api.json.RoleRemoveMemberJson;
import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.db.model.base.AamGroupBase;
import com.dortedex.aam.admin.db.model.base.AamUserBase;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.enums.AamPermissionTabs;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.security.dao.SecRolesDao;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.model.base.SecRoleMapsBase;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.netspeaker.common.gen.enums.converter.SecEPermissionConverter;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RolesServiceImpl implements RolesService {

    private final SecRolesDao secRolesDao;
    private final SecRoleMapsDao secRoleMapsDao;
    private final AamUserDao aamUserDao;
    private final AamGroupDao aamGroupDao;
    private final CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector;

    public RolesServiceImpl(SecRolesDao secRolesDao, SecRoleMapsDao secRoleMapsDao,
            AamUserDao aamUserDao, AamGroupDao aamGroupDao,
            CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector) {
        this.secRolesDao = secRolesDao;
        this.secRoleMapsDao = secRoleMapsDao;
        this.aamUserDao = aamUserDao;
        this.aamGroupDao = aamGroupDao;
        this.customOpaqueTokenIntrospector = customOpaqueTokenIntrospector;
    }

    /**
     * Builds the detailed role view without members; getRoleInfo adds users and groups afterwards.
     */
    public static final Function<SecRoles, RoleInfoJson> SEC_ROLE_TO_INFO = secRoles -> {

        RoleInfoJson roleJson = new RoleInfoJson();

        roleJson.setName(secRoles.getName());
        roleJson.setIsDefault(secRoles.getIsdefault());
        roleJson.setId(secRoles.getId());

        // Each permission row's type goes through SecEPermissionConverter. Collecting into a Set
        // drops duplicate rows for the same permission.
        Set<SecEPermission> permissions = secRoles.getSecRolePermissions().stream()
                .map(secRolePermissions ->
                        (SecEPermission) new SecEPermissionConverter()
                                .convertToEntityAttribute(secRolePermissions.getType()))
                .collect(Collectors.toSet());

        roleJson.setPermissions(permissions);

        // A tab is authorized only when the role holds every permission the tab requires. For
        // example, a tab needing {A, B} appears for a role with {A, B, C} but not for one with
        // {A}, and a tab with an empty requirement list is always included.
        roleJson.setAuthorizedTabs(Arrays.stream(AamPermissionTabs.values())
                .filter(tab -> new HashSet<>(permissions).containsAll(tab.getPermissions()))
                .collect(Collectors.toSet()));

        return roleJson;
    };

    @Override
    public List<RoleJson> listRoles() {
        List<SecRoles> secRoles = secRolesDao.getAllWebRoles();
        // Uses the short mapper from UserManagementServiceImpl, so the list carries id, name and
        // default flag but no permissions or tabs.
        return secRoles.stream().map(UserManagementServiceImpl.SEC_ROLE_TO_JSON).toList();
    }

    @Override
    public RoleInfoJson getRoleInfo(Integer id) {
        SecRoles secRoles;
        try {
            secRoles = secRolesDao.getRoleWithPermissions(id);
        } catch (NoRecordException ex) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    UserManagementExceptionCodes.AXIS_AAM_ROLE_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(),
                    id));
        }

        // Only an explicit false blocks the role with 422; a null web flag passes, because
        // Boolean.FALSE.equals(null) is false.
        if (Boolean.FALSE.equals(secRoles.getWeb())) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    UserManagementExceptionCodes.AXIS_AAM_ROLE_CANNOT_BE_CHANGED_BY_UI,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(),
                    id));
        }

        RoleInfoJson roleInfoJson = SEC_ROLE_TO_INFO.apply(secRoles);

        // Members are looked up by the id of the loaded record.
        List<AamUser> aamUsers = aamUserDao.listByRoleId(secRoles.getId());
        roleInfoJson.setUsers(aamUsers.stream().map(UsersServiceImpl.AAM_USER_TO_JSON).toList());

        List<AamGroup> aamGroups = aamGroupDao.listByRoleId(secRoles.getId());
        roleInfoJson.setGroups(aamGroups.stream().map(GroupsServiceImpl.AAM_GROUP_TO_JSON).toList());

        return roleInfoJson;
    }

    @Transactional
    @Override
    public void removeMember(Integer id, RoleRemoveMemberJson roleRemoveMemberJson) {
        // All role-map rows of the role are loaded once, and both the user and group filters below
        // pick from this list.
        List<SecRoleMaps> secRoleMaps = secRoleMapsDao.getByRole(id);
        List<Integer> toRemoveIds = new ArrayList<>();
        // A null users list skips user removal entirely, while an empty list removes nothing.
        if (roleRemoveMemberJson.getUsers() != null) {
            List<AamUser> aamUsers = aamUserDao.listByRoleId(id);

            // Translates the requested AAM user ids into security user ids, keeping only users
            // that belong to this role. For example, AAM user 7 with secuserid 42 yields 42.
            List<Integer> secUserIds = aamUsers.stream()
                    .filter(aamUser -> roleRemoveMemberJson.getUsers().contains(aamUser.getId()))
                    .map(AamUserBase::getSecuserid).toList();

            // The source-type check is needed because user and group ids share the srcid column. A
            // group whose security id is also 42 must not be removed by a user request.
            toRemoveIds.addAll(secRoleMaps.stream()
                    .filter(secRoleMap -> secUserIds.contains(secRoleMap.getSrcid())
                            && secRoleMap.getSrctype().equals(SecESourceType.USER.getCode()))
                    .map(SecRoleMapsBase::getId).toList());
        }

        if (roleRemoveMemberJson.getGroups() != null) {
            List<AamGroup> aamGroups = aamGroupDao.listByRoleId(id);

            // Default groups are filtered out, so a request that names one leaves its role mapping
            // in place.
            List<Integer> secGroupIds = aamGroups.stream()
                    .filter(aamGroup -> roleRemoveMemberJson.getGroups().contains(aamGroup.getId())
                            && !aamGroup.isIsdefault())
                    .map(AamGroupBase::getSecgroupid).toList();

            toRemoveIds.addAll(secRoleMaps.stream()
                    .filter(secRoleMap -> secGroupIds.contains(secRoleMap.getSrcid())
                            && secRoleMap.getSrctype().equals(SecESourceType.GROUP.getCode()))
                    .map(SecRoleMapsBase::getId).toList());
        }
        // Rows are deleted one by one inside the transaction, so a failure rolls back every
        // deletion and the cleanup below.
        toRemoveIds.forEach(secRoleMapsDao::delete);

        // Clear all users without any role
        aamUserDao.clearUsersWithoutRole();
        // Runs after the deletions so that groups which just lost their last role are included.
        aamGroupDao.clearGroupsWithoutRole();
        // Comes last, once membership and cleanup are final.
        customOpaqueTokenIntrospector.tokenCacheEvict();
    }
}
