/*
 * Maps users to and from the database, loading each with its security user, its user-type role
 * maps and, where needed, the roles' permissions. Three relation shapes share the alias tree au,
 * su, srm, sr, srp, and each query pairs a shape with a hand-written join fragment whose aliases
 * must match it. Single-user finders use the permission shape, list queries use the shape without
 * permissions, and saves and deletes use the join-free relation. Some finders retry with a lighter
 * shape when the first query finds nothing.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.base.AamUserBase;
import com.dortedex.aam.admin.db.model.sub.AamUser;

import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AamUserDaoImpl implements AamUserDao {
    private final DSConf dsConf;
    private static final String SORT = "order by au.username";

    /**
     * Join-free relation used to save and delete the user row alone.
     */
    private final Relation<AamUser> relation = new Relation<>(AamUser.class).withAlias("au");
    /**
     * Loads user, security user, role maps and roles; pairs with JOIN_SQL in the list queries.
     */
    private final Relation<AamUser> withOutPermRelation = new Relation<>(AamUser.class).withAlias("au")
            .withJoins(new ToOne(SecUsers.class).withAlias("su")
                    .withJoins(
                            new ToMany(SecRoleMaps.class).withAlias("srm")
                                    .withJoins(
                                            new ToOnePrim(SecRoles.class).withAlias("sr")
                                    )
                    )
            );

    /**
     * Adds each role's permissions to the shape above; pairs with JOIN_WITH_PERMISSIONS.
     */
    private final Relation<AamUser> fullRelation = new Relation<>(AamUser.class).withAlias("au")
            .withJoins(new ToOne(SecUsers.class).withAlias("su")
                    .withJoins(
                            new ToMany(SecRoleMaps.class).withAlias("srm")
                                    .withJoins(
                                            new ToOnePrim(SecRoles.class).withAlias("sr")
                                                    .withJoins(
                                                            new ToMany(SecRolePermissions.class).withAlias("srp")
                                                    )
                                    )
                    )
            );


    /**
     * Role maps match only when their source type is the user code, so maps of other source types
     * add no roles; the left joins keep users with no security user or no role.
     */
    private static final String JOIN_SQL =
            "left join sec_users su on su.id=au.secuserid " +
            "left join sec_role_maps srm on su.id=srm.srcid and srm.srctype=" + SecESourceType.USER.getCode() + " " +
            "left join sec_roles sr on srm.roleid=sr.id ";

    /**
     * The permissions join is inner, so a user with no role, or whose roles have no permission,
     * yields no rows through this fragment.
     */
    private static final String JOIN_WITH_PERMISSIONS = JOIN_SQL + "join sec_role_permissions srp on sr.id=srp.roleid";

    public AamUserDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamUser aamUser) {
        relation.save(dsConf, aamUser);
    }

    @Override
    public AamUser getUser(Integer userId) {
        return fullRelation.selectOne(dsConf, JOIN_WITH_PERMISSIONS + " where au.id = :id", Map.of("id", userId));
    }

    @Override
    public Optional<AamUser> findUserByUsername(String username, boolean inDomain) {
        return fullRelation.selectOneOpt(dsConf, JOIN_WITH_PERMISSIONS + " where au.username = :username and au.isdomain = :domain",
                Map.of("username", username, "domain",inDomain));
    }

    @Override
    public Optional<AamUser> findUserByIdWithOrWithoutRoles(Integer id) {
        var userOpt = fullRelation.selectOneOpt(dsConf, JOIN_WITH_PERMISSIONS + " where au.id = :id", Map.of("id", id));
        // No row with permissions: reload with only the security user joined, so a user without
        // roles is still found, with no roles loaded.
        if (userOpt.isEmpty()) {
            Relation<AamUser> withoutRolesRelation = new Relation<>(AamUser.class).withAlias("au")
                            .withJoins(new ToOne(SecUsers.class).withAlias("su"));
            userOpt = withoutRolesRelation.selectOneOpt(dsConf, "left join sec_users su on su.id=au.secuserid where au.id = :id", Map.of("id", id));
        }
        return userOpt;
    }

    @Override
    public Optional<AamUser> findUserByUsernameWithOrWithoutRoles(String username, boolean inDomain) {
        var params = Map.<String, Object>of("username", username, "domain", inDomain);
        // The same params map serves both attempts, so the fallback uses identical username and
        // domain values.
        var userOpt = fullRelation.selectOneOpt(dsConf, JOIN_WITH_PERMISSIONS + " where au.username = :username and au.isdomain = :domain", params);
        if (userOpt.isEmpty()) {
            Relation<AamUser> withoutRolesRelation = new Relation<>(AamUser.class).withAlias("au")
                    .withJoins(new ToOne(SecUsers.class).withAlias("su"));
            userOpt = withoutRolesRelation.selectOneOpt(dsConf, "left join sec_users su on su.id=au.secuserid where au.username = :username and au.isdomain = :domain", params);
        }
        return userOpt;
    }

    @Override
    public Optional<AamUser> findUserBySid(String sid) {
        return fullRelation.selectOneOpt(dsConf, JOIN_WITH_PERMISSIONS + " where au.sid = :sid", Map.of("sid", sid));
    }

    @Override
    public Optional<AamUser> findUserBySidWithOrWithoutRoles(String sid) {
        Optional<AamUser> userOpt = fullRelation.selectOneOpt(dsConf, JOIN_WITH_PERMISSIONS + " where au.sid = :sid", Map.of("sid", sid));
        if (userOpt.isEmpty()) {
            Relation<AamUser> withoutRolesRelation = new Relation<>(AamUser.class).withAlias("au")
                    .withJoins(new ToOne(SecUsers.class).withAlias("su"));
            userOpt = withoutRolesRelation.selectOneOpt(dsConf, "left join sec_users su on su.id=au.secuserid where au.sid = :sid", Map.of("sid", sid));
        }
        return userOpt;
    }

    @Override
    public List<AamUser> listAllWithRole() {
        // The sr.id is not null filter runs after the left joins, so users with no user-type role
        // are left out; results are ordered by username.
        return withOutPermRelation.selectMany(dsConf, JOIN_SQL + " where sr.id is not null " + SORT);
    }

    @Override
    public List<AamUser> listByDomain(boolean inDomain) {
        return withOutPermRelation.selectMany(dsConf, JOIN_SQL + " where au.isdomain = :domain " + SORT, Map.of("domain", inDomain));
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<AamUser> listByRoleId(Integer roleId) {
        // Filtering on sr.id leaves each matched user with only that one role loaded.
        var users =  withOutPermRelation.selectMany(dsConf, JOIN_SQL + " where sr.id = (:roleId) " + SORT, Map.of("roleId", roleId));

        // Reload the matched users by id so each carries all of its roles, e.g. a user in roles 3
        // and 7 found via role 3 comes back with both; the reload is skipped when nothing matched,
        // so no query runs with an empty id set.
        if (!users.isEmpty()) {
            users = listByIds(users.stream().map(AamUserBase::getId).collect(Collectors.toSet()));
        }
        return users;
    }

    @Override
    public List<AamUser> listByRoleIdAndDomain(Integer roleId, boolean inDomain) {
        // Unlike listByRoleId there is no reload, so each returned user holds only the requested
        // role.
        return  withOutPermRelation.selectMany(dsConf,
                JOIN_SQL + " where sr.id = (:roleId) and au.isdomain = :domain " + SORT,
                Map.of("roleId", roleId, "domain", inDomain));
    }

    @Override
    public List<AamUser> listByIds(Set<Integer> ids) {
        return  withOutPermRelation.selectMany(dsConf, JOIN_SQL + " where au.id in (:ids) " + SORT, Map.of("ids", ids));
    }

    @Override
    public void clearUsersWithoutRole() {
        // Loads role maps without roles, enough to tell whether a user has any.
        var clearRelation = new Relation<>(AamUser.class).withAlias("au")
                .withJoins(
                        new ToOne(SecUsers.class).withAlias("su")
                                .withJoins(
                                        new ToMany(SecRoleMaps.class).withAlias("srm")
                                )
                );
        // Selects users with no user-type role map whose security user has no language; a user
        // with no security user row also matches, since the left join leaves su.language null.
        List<AamUser> aamUsers = clearRelation.selectMany(dsConf, "left join sec_users su on su.id=au.secuserid " +
                "left join sec_role_maps srm on su.id=srm.srcid and srm.srctype=" + SecESourceType.USER.getCode() + " " +
                "where srm.id is NULL and su.language is NULL");

        // Each selected user is deleted on its own through the join-free relation.
        aamUsers.forEach(aamUser -> relation.delete(dsConf,aamUser));
    }

    @Override
    public List<AamUser> listAll() {
        // A fresh relation with no alias or joins, so users come back without security data.
        return new Relation<>(AamUser.class).loadManyAll(dsConf);
    }
}
