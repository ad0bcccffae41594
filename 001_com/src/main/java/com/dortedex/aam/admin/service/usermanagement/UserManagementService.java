package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.api.json.GroupShortJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.api.json.UserShortJson;

import java.util.List;
import java.util.Set;

/**
 * Looks up users and groups either in AD or among local OS accounts. A domain flag chooses the
 * source.
 */
public interface UserManagementService {

    /**
     * Get users from AD or from the local OS
     */
    List<UserJson> getUsers(boolean domain, String query);

    /**
     * Get groups from AD or from the local OS
     */
    List<GroupJson> getGroups(boolean domain, String query);

    /**
     * Each entry's domain flag picks its source. A null set lists everything from both sources.
     */
    List<UserJson> getUsers(Set<UserShortJson> jsonSet);

    List<GroupJson> getGroups(Set<GroupShortJson> jsonSet);

    GroupJson getGroup(String name, Boolean domain);

    UserJson getUser(String username, Boolean domain);

    UserJson getUserBySID(String sid, Boolean domain);

    /**
     * Get AD domain name
     *
     * @return domain name
     */
    String getDomainName();

    String getHostName();
}
