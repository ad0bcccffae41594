/*
 * Decides which user-directory groups are registered in AAM and which roles each one carries.
 * UserManagementService supplies the directory groups. An AAM group is read through AamGroupDao
 * and linked to a security group whose role maps hold its roles. Listing filters directory groups
 * against AAM data by name. Adding, updating and deleting change role maps through RoleUtil,
 * GroupUtil and SecRoleMapsDao. A scheduled job deletes AAM groups whose SID the directory no
 * longer returns, and neither that job nor deleteGroup ever removes a group flagged as default.
 */
package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.api.json.GroupShortJson;
import com.dortedex.aam.admin.api.json.GroupUpdateJson;
import com.dortedex.aam.admin.api.json.GroupsAddJson;
import com.dortedex.aam.admin.db.model.base.AamGroupBase;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.SecGroupsDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;
import com.dortedex.aam.admin.util.usermanagement.GroupUtil;
import com.dortedex.aam.admin.util.usermanagement.RoleUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupsServiceImpl implements GroupsService {

    private final AamGroupDao aamGroupDao;
    private final SecGroupsDao secGroupsDao;
    private final SecRoleMapsDao secRoleMapsDao;
    private final UserManagementService userManagementService;
    /**
     * A local group with this name is always left out of getGroups results when domain is false.
     */
    private static final String DEFAULT_GROUP_NAME = "Administrators";

    public GroupsServiceImpl(AamGroupDao aamGroupDao,
                             SecGroupsDao secGroupsDao,
                             SecRoleMapsDao secRoleMapsDao,
                             UserManagementService userManagementService) {
        this.aamGroupDao = aamGroupDao;
        this.secGroupsDao = secGroupsDao;
        this.secRoleMapsDao = secRoleMapsDao;
        this.userManagementService = userManagementService;
    }

    /**
     * Shared mapper used by getAAMGroups, getGroup and updateGroup. Roles are read through the
     * group's security group role maps and come back sorted by role id.
     */
    public static final Function<AamGroup, GroupJson> AAM_GROUP_TO_JSON = aamGroup -> {
        GroupJson groupJson = new GroupJson();
        groupJson.setName(aamGroup.getName());
        groupJson.setComment(aamGroup.getComment());
        groupJson.setId(aamGroup.getId());
        groupJson.setSid(aamGroup.getSid());
        groupJson.setDomain(aamGroup.isIsdomain());
        groupJson.setRoles(getGroupRoles(aamGroup));
        groupJson.setIsDefault(aamGroup.isIsdefault());
        return groupJson;
    };

    /**
     * Filters by name only. Example: with domain false, a query returning Administrators, Ops and
     * Sales, roleId 3 where Ops already has role 3, and includeAppGroups true, the filter set is
     * {Administrators, Ops}. The result is [Sales].
     */
    @Override
    public List<GroupJson> getGroups(boolean domain, String query, boolean includeAppGroups, Integer roleId) {
        List<GroupJson> groups = this.userManagementService.getGroups(domain, query);

        Set<String> filterNames = new java.util.HashSet<>();
        if(!domain) {
            filterNames.add(DEFAULT_GROUP_NAME);
        }
        if (roleId != null) {
            Set<String> groupsWithWarning = aamGroupDao.listByRoleIdAndDomain(roleId, domain).stream()
                    .map(AamGroupBase::getName)
                    .collect(Collectors.toSet());
            filterNames.addAll(groupsWithWarning);
        }

        if(!includeAppGroups) {
            Set<String> aamGroups = aamGroupDao.listByDomain(domain).stream()
                    .map(AamGroupBase::getName)
                    .collect(Collectors.toSet());

            filterNames.addAll(aamGroups);
        }

        // Results are sorted by name, and toList() returns an unmodifiable list.
        return groups.stream()
                .filter(groupShortJson -> !filterNames.contains(groupShortJson.getName()))
                .sorted(Comparator.comparing(GroupShortJson::getName))
                .toList();
    }

    @Override
    public List<GroupJson> getAAMGroups() {
        List<AamGroup> aamGroups = aamGroupDao.listAll();
        return aamGroups.stream().map(AAM_GROUP_TO_JSON)
                .sorted(Comparator.comparing(GroupShortJson::getName))
                .toList();
    }

    /**
     * Fetches the directory groups for all requested entries in one call. It then matches each
     * request by both name and domain flag. A request with no match is skipped without error,
     * because addGroup ignores an empty Optional.
     */
    @Override
    @Transactional
    public void addGroups(GroupsAddJson groupsAddJson) {
        List<GroupJson> groupJsons = this.userManagementService.getGroups(new HashSet<>(groupsAddJson.getGroups()));
        groupsAddJson.getGroups().stream().forEach(groupShortJson -> {
            Optional<GroupJson> groupJsonOpt = groupJsons.stream()
                    .filter(group ->
                            group.getName().equals(groupShortJson.getName()) &&
                                    group.isDomain() == groupShortJson.isDomain())
                    .findFirst();
            this.addGroup(groupJsonOpt, groupsAddJson.getRoles());
        });
    }

    /**
     * The given roles replace the JSON's roles. The group is then matched to AAM by SID: an
     * existing group only gains roles it lacks, and otherwise GroupUtil creates a new AAM group
     * with those roles.
     */
    private void addGroup(Optional<GroupJson> groupJsonOpt, List<RoleJson> roles) {
        if (groupJsonOpt.isPresent()) {
            GroupJson groupJson = groupJsonOpt.get();
            groupJson.setRoles(roles);
            Optional<AamGroup> aamGroupOpt = aamGroupDao.findGroupBySid(groupJson.getSid());
            if (aamGroupOpt.isPresent()) {
                AamGroup aamGroup = aamGroupOpt.get();
                // Additive only: with existing roles 1 and 2 and requested roles 2 and 3, a map is
                // created for role 3, and role 1 is kept.
                groupJson.getRoles().stream()
                        .filter(roleJson -> aamGroup.getSecGroup().getSecRoleMaps().stream()
                                .noneMatch(secRoleMaps -> secRoleMaps.getRoleid().equals(roleJson.getId())))
                        .forEach(roleJson -> RoleUtil.createSecRoleMap(
                                roleJson.getId(),
                                aamGroup.getSecgroupid(), SecESourceType.GROUP, secRoleMapsDao
                        ));
            } else GroupUtil.createNewAamGroup(groupJson, secGroupsDao, aamGroupDao, secRoleMapsDao);
        }
    }

    /**
     * A missing id surfaces as AXIS_AAM_GROUP_DOES_NOT_EXISTS with HTTP 404, with the id as the
     * message argument.
     */
    @Override
    public GroupJson getGroup(Integer id) {
        try {
            AamGroup aamGroup = aamGroupDao.getGroup(id);
            return AAM_GROUP_TO_JSON.apply(aamGroup);
        } catch (NoRecordException ex) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_GROUP_DOES_NOT_EXISTS, HttpStatus.NOT_FOUND.value(), new Object[]{id}));
        }
    }

    /**
     * Syncs role maps to exactly the requested set. Example: with current roles 1 and 2 and
     * requested roles 2 and 3, the map for 1 is deleted, a map for 3 is created, and 2 is
     * untouched.
     */
    @Override
    @Transactional
    public GroupJson updateGroup(Integer id, GroupUpdateJson groupUpdateJson) {
        try {
            AamGroup aamGroup = aamGroupDao.getGroup(id);
            List<SecRoleMaps> secRoleMaps = aamGroup.getSecGroup().getSecRoleMaps();
            List<SecRoleMaps> toDelete = secRoleMaps.stream()
                    .filter(maps -> groupUpdateJson.getRoles().stream()
                            .noneMatch(role -> role.getId().equals(maps.getRoleid())))
                    .toList();
            List<RoleJson> toCreate = groupUpdateJson.getRoles().stream()
                    .filter(roleJson ->
                            secRoleMaps.stream().noneMatch(maps -> maps.getRoleid().equals(roleJson.getId())))
                    .toList();
            toDelete.forEach(maps -> secRoleMapsDao.delete(maps.getId()));
            toCreate.forEach(roleJson -> RoleUtil.createSecRoleMap(
                    roleJson.getId(),
                    aamGroup.getSecgroupid(), SecESourceType.GROUP, secRoleMapsDao
            ));
            // The group is read again so the returned JSON is built after the deletes and creates
            // rather than from the maps loaded before them.
            return AAM_GROUP_TO_JSON.apply(aamGroupDao.getGroup(id));
        } catch (NoRecordException ex) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_GROUP_DOES_NOT_EXISTS,
                    HttpStatus.NOT_FOUND.value(), new Object[]{id}));
        }
    }

    /**
     * A default group is rejected with HTTP 400. That exception passes through because the catch
     * only handles NoRecordException, which becomes a 404. The delete runs only after both checks
     * pass.
     */
    @Override
    public void deleteGroup(Integer id) {
        try {
            AamGroup aamGroup = aamGroupDao.getGroup(id);
            if (aamGroup.isIsdefault()) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                        UserManagementExceptionCodes.AXIS_AAM_GROUP_DEFAULT,
                        HttpStatus.BAD_REQUEST.value(),
                        new Object[]{id}
                ));
            }
        } catch (NoRecordException ex) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_GROUP_DOES_NOT_EXISTS,
                    HttpStatus.NOT_FOUND.value(), new Object[]{id}));
        }
        aamGroupDao.delete(id);
    }

    /**
     * Deletes in list order and stops at the first id that throws, such as a default or missing
     * group.
     */
    @Override
    @Transactional
    public void deleteGroups(List<Integer> ids) {
        ids.forEach(this::deleteGroup);
    }

    /**
     * Sorting by role id keeps the role order stable in every JSON built by AAM_GROUP_TO_JSON.
     */
    private static List<RoleJson> getGroupRoles(AamGroup aamGroup) {
        return aamGroup.getSecGroup().getSecRoleMaps().stream()
                .map(secRoleMaps -> UserManagementServiceImpl.SEC_ROLE_TO_JSON.apply(secRoleMaps.getSecRole()))
                .sorted(Comparator.comparing(RoleJson::getId))
                .toList();
    }

    // Removes non-default AAM groups that no longer exist in the user directory, checked in batches of 100
    @Scheduled(cron = "${usermanagement.deletion.check.cron.interval}")
    public void removeDeleted() {
        List<AamGroup> aamGroups = aamGroupDao.listAll();
        AtomicInteger counter = new AtomicInteger();
        // counter / 100 gives the batch key, so positions 0 to 99 share key 0, and so on. For
        // example, 250 groups form batches of 100, 100 and 50.
        Collection<List<AamGroup>> data = aamGroups.stream()
                .collect(Collectors.groupingBy(it -> counter.getAndIncrement() / 100))
                .values();
        data.forEach(list -> {
            List<GroupShortJson> shortJsons = list.stream()
                    .map(aamGroup -> new GroupShortJson(aamGroup.getName(), aamGroup.isIsdomain()))
                    .toList();
            // The directory is asked for each batch's groups by name and domain flag, and only
            // their SIDs are kept for the comparison below.
            List<String> groupSids = this.userManagementService.getGroups(new HashSet<>(shortJsons)).stream()
                    .map(GroupJson::getSid)
                    .toList();
            // An empty directory answer skips the whole batch, so a lookup that returns nothing
            // deletes none of that batch's groups.
            if (!groupSids.isEmpty()) {
                list.forEach(group -> {
                    // Membership is checked by SID. A directory group with the same name but a
                    // different SID therefore leads to deletion, while default groups are always
                    // kept.
                    if (!group.isIsdefault() && !groupSids.contains(group.getSid())) aamGroupDao.delete(group.getId());
                });
            }
        });
    }
}
