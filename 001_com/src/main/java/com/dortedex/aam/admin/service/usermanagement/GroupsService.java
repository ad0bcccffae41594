package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.api.json.GroupUpdateJson;
import com.dortedex.aam.admin.api.json.GroupsAddJson;

import java.util.List;

/**
 * Manages the groups admitted to AAM and the roles they carry. Ids here are AAM group ids. Groups
 * coming from the user directory are matched by name together with the domain flag.
 */
public interface GroupsService {

    /**
     * Get groups for AAM
     * @param domain set to true domain groups, false local groups
     * @param query to search groups by name
     * @param includeAppGroups if false, groups already added to AAM are left out
     * @param roleId if set, groups already having this role in AAM are left out
     * @return list of user groups
     */
    List<GroupJson> getGroups(boolean domain, String query, boolean includeAppGroups, Integer roleId);

    /**
     * Get all groups from AAM database
     * @return list of all aam groups
     */
    List<GroupJson> getAAMGroups();

    /**
     * Get group data
     * @param id AAM group Id
     * @return group informations
     */
    GroupJson getGroup(Integer id);

    /**
     * Update group roles
     * @param id id of group (aam one)
     * @param groupUpdateJson list of roles which should be assigned to this group
     * @return updated group
     */
    GroupJson updateGroup(Integer id, GroupUpdateJson groupUpdateJson);

    /**
     * Delete group from AAM
     * @param id id of group (aam one)
     */
    void deleteGroup(Integer id);

    /**
     * Mass delete groups from AAM
     * @param idsToDelete list of group ids
     */
    void deleteGroups(List<Integer> idsToDelete);

    /**
     * Add list of groups to AAM
     * @param groupsAddJson list of groups to add
     */
    void addGroups(GroupsAddJson groupsAddJson);
}
