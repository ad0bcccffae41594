/*
 * Maps admin groups to their security groups through naming: a suffix is added to the name when a
 * group is created and removed when the name is read back. createNewAamGroup saves the security
 * group first, then its role assignments, then the admin group, because the last two steps need
 * the security group's id.
 */
package com.dortedex.aam.admin.util.usermanagement;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.orm.dao.AamGroupDao;
import com.dortedex.aam.admin.orm.dao.SecGroupsDao;
import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;

import cz.nn.common.spring.web.security.model.sub.SecGroups;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;

/**
 * Group helpers. The security group (sec_groups) of an admin group is named after it with the
 * suffix "-DOMAIN" for a domain group or "-LOCAL" for a local one, so a local and a domain group
 * of the same name get separate security groups; a name without suffix is a local group.
 */
public class GroupUtil {

    private static final String DOMAIN_SUFFIX = "-DOMAIN";
    private static final String LOCAL_SUFFIX = "-LOCAL";

    private GroupUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * True when the security group name belongs to a domain group.
     */
    public static boolean isDomain(String secGroupName) {
        // A null name counts as not domain, and so does a name ending in -LOCAL or with no suffix.
        return secGroupName != null && secGroupName.endsWith(DOMAIN_SUFFIX);
    }

    /**
     * The admin group name of the security group: its name without the suffix.
     */
    public static String getName(SecGroups secGroups) {
        // The name must not be null. Example: "Staff-DOMAIN" and "Staff-LOCAL" both give "Staff";
        // only one suffix is removed.
        String name = secGroups.getName();
        if (name.endsWith(DOMAIN_SUFFIX)) {
            return name.substring(0, name.length() - DOMAIN_SUFFIX.length());
        }
        if (name.endsWith(LOCAL_SUFFIX)) {
            return name.substring(0, name.length() - LOCAL_SUFFIX.length());
        }
        return name;
    }

    /**
     * Adds an operating system group to the admin groups: saves its security group, grants it the
     * roles of the JSON and saves the admin group linked to it.
     */
    public static AamGroup createNewAamGroup(GroupJson groupJson, SecGroupsDao secGroupsDao, AamGroupDao aamGroupDao,
                                             SecRoleMapsDao secRoleMapsDao) {
        SecGroups secGroup = new SecGroups();
        // The suffix comes from the JSON's domain flag, so isDomain and getName can later read the
        // group's kind and name back from this string.
        secGroup.setName(groupJson.getName() + (groupJson.isDomain() ? DOMAIN_SUFFIX : LOCAL_SUFFIX));
        secGroupsDao.save(secGroup);

        // A null role list leaves the group without roles, and each listed role gets its own saved
        // assignment.
        if (groupJson.getRoles() != null) {
            groupJson.getRoles().forEach(roleJson ->
                    RoleUtil.createSecRoleMap(roleJson.getId(), secGroup.getId(), SecESourceType.GROUP, secRoleMapsDao));
        }

        AamGroup aamGroup = new AamGroup();
        aamGroup.setSecgroupid(secGroup.getId());
        aamGroup.setName(groupJson.getName());
        aamGroup.setComment(groupJson.getComment());
        aamGroup.setSid(groupJson.getSid());
        aamGroup.setIsdomain(groupJson.isDomain());
        // Groups created here are never the default group.
        aamGroup.setIsdefault(false);
        aamGroupDao.save(aamGroup);
        return aamGroup;
    }
}
