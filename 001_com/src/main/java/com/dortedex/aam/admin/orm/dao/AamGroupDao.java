/*
 * Declares the persistence calls for groups. They cover saving, deleting, and loading by id, name
 * (with a domain flag) or SID. They also cover listing by SIDs, role, ids or domain flag, and
 * removing groups that have no role.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamGroup;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface AamGroupDao {
    void save(AamGroup aamGroup);

    /**
     * Returns the group directly, whereas findById wraps the same kind of lookup in an Optional.
     */
    AamGroup getGroup(Integer id);

    Optional<AamGroup> findGroupByName(String name, boolean domain);

    Optional<AamGroup> findGroupBySid(String sidGroup);

    void clearGroupsWithoutRole();

    List<AamGroup> listAll();

    void delete(Integer groupId);

    List<AamGroup> listBySids(List<String> sids);

    List<AamGroup> listByRoleId(Integer roleId);

    List<AamGroup> listByIds(Set<Integer> ids);

    List<AamGroup> listByDomain(boolean isDomain);

    Optional<AamGroup> findById(Integer id);

    List<AamGroup> listByRoleIdAndDomain(Integer idRole, boolean isDomain);
}
