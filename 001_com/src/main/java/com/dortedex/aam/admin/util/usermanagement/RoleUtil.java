/*
 * Creates and saves one role assignment that links a role to a security user or a security group.
 */
package com.dortedex.aam.admin.util.usermanagement;

import com.dortedex.aam.admin.orm.dao.SecRoleMapsDao;

import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;

import java.time.LocalDateTime;

/**
 * Role assignment helpers.
 */
public class RoleUtil {

    private RoleUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Grants the role to the security user or group srcId (sourceType tells which) and saves the
     * assignment.
     */
    public static SecRoleMaps createSecRoleMap(Integer roleId, Integer srcId, SecESourceType sourceType, SecRoleMapsDao secRoleMapsDao) {
        SecRoleMaps secRoleMaps = new SecRoleMaps();
        secRoleMaps.setRoleid(roleId);
        secRoleMaps.setSrcid(srcId);
        // The enum's code is stored, not its name.
        secRoleMaps.setSrctype(sourceType.getCode());
        secRoleMaps.setObjtype(0);
        // The creation time is the server's local time, with no time zone.
        secRoleMaps.setCreated(LocalDateTime.now());
        secRoleMapsDao.save(secRoleMaps);
        // The same object that was handed to the DAO is returned to the caller.
        return secRoleMaps;
    }
}
