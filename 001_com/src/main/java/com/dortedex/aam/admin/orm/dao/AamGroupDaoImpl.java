/*
 * Reads, writes and deletes group rows through the nnmapper library, optionally with each group's
 * security group, its group-type role maps, the mapped roles and those roles' permissions. Three
 * relation trees fix how deep a load goes: relation maps the group row alone, withOutPermRelation
 * stops at roles, and fullRelation adds permissions. Each tree is paired with SQL join text that
 * uses the same table aliases. All methods share only the injected DSConf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.base.AamGroupBase;
import com.dortedex.aam.admin.db.model.sub.AamGroup;

import cz.nn.common.spring.web.security.model.sub.SecGroups;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link AamGroupDao}.
 *
 */
@Component
public class AamGroupDaoImpl implements AamGroupDao {

   
    private final DSConf dsConf;
   
    private static final String SORT = "order by ag.name";

    /**
     * Default relation for loading.
     */
    private final Relation<AamGroup> relation = new Relation<>(AamGroup.class).withAlias("ag");

    /**
     * The aliases sg, srm and sr repeat those in JOIN_SQL, so renaming one means renaming both.
     */
    private final Relation<AamGroup> withOutPermRelation = new Relation<>(AamGroup.class).withAlias("ag")
            .withJoins(new ToOnePrim<>(SecGroups.class).withAlias("sg")
                    .withJoins(new ToMany<>(SecRoleMaps.class).withAlias("srm")
                            .withJoins(new ToOnePrim<>(SecRoles.class).withAlias("sr"))));

    /**
     * Relation with full content of joins.
     */
    private final Relation<AamGroup> fullRelation = new Relation<>(AamGroup.class).withAlias("ag")
            .withJoins(new ToOnePrim<>(SecGroups.class).withAlias("sg")
                    .withJoins(new ToMany<>(SecRoleMaps.class).withAlias("srm")
                            .withJoins(new ToOnePrim<>(SecRoles.class).withAlias("sr").withJoins(
                                    new ToMany<>(SecRolePermissions.class).withAlias("srp")))));

    /**
     * Left joins keep a group with no security group or no roles in the result. The srctype
     * condition admits only role maps of source type GROUP, so a map row with the same srcid but
     * another source type does not attach.
     */
    private static final String JOIN_SQL = "left join sec_groups sg on sg.id=ag.secgroupid "
            + "left join sec_role_maps srm on sg.id=srm.srcid and srm.srctype=" + SecESourceType.GROUP.getCode() + " "
            + "left join sec_roles sr on srm.roleid=sr.id ";

    /**
     * Adds the permissions of each role for fullRelation; as a left join it still keeps roles that
     * grant none.
     */
    private static final String JOIN_WITH_PERMISSIONS = JOIN_SQL + "left join sec_role_permissions srp on sr.id=srp.roleid";

    public AamGroupDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamGroup aamGroup) {
        relation.save(dsConf, aamGroup);
    }

    @Override
    public AamGroup getGroup(Integer groupId) {
        // Map.of rejects a null value, so a null groupId throws NullPointerException before any
        // query runs.
        return fullRelation.selectOne(dsConf, JOIN_WITH_PERMISSIONS + " where ag.id = :id", Map.of("id", groupId));
    }

    @Override
    public Optional<AamGroup> findGroupByName(String name, boolean domain) {
        // The same name can exist once with isdomain true and once false; each is found
        // separately.
        return fullRelation.selectOneOpt(dsConf,
                JOIN_WITH_PERMISSIONS + " where ag.name = :name and ag.isdomain = :domain",
                Map.of("name", name, "domain", domain));
    }

    @Override
    public Optional<AamGroup> findGroupBySid(String sid) {
        return fullRelation.selectOneOpt(dsConf, JOIN_WITH_PERMISSIONS + " where ag.sid = :sid", Map.of("sid", sid));
    }

    @Override
    public void clearGroupsWithoutRole() {
        Relation<AamGroup> clearRelation = new Relation<>(AamGroup.class).withAlias("ag")
                .withJoins(new ToOnePrim<>(SecGroups.class).withAlias("sg")
                        .withJoins(new ToMany<>(SecRoleMaps.class).withAlias("srm")));

        // Keeps rows where srm.id is NULL, that is groups with no group-type role map, including
        // groups whose security group row is missing.
        List<AamGroup> aamGroups = clearRelation.selectMany(dsConf, "left join sec_groups sg "
                + "on sg.id=ag.secgroupid left join sec_role_maps srm on sg.id=srm.srcid and srm.srctype="
                + SecESourceType.GROUP.getCode() + " where srm.id is NULL");

        // One delete call per match, so an empty result deletes nothing.
        aamGroups.forEach(aamGroup -> relation.delete(dsConf, aamGroup));
    }

    @Override
    public List<AamGroup> listAll() {
        return withOutPermRelation.selectMany(dsConf, JOIN_SQL + " " + SORT);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public List<AamGroup> listBySids(List<String> sids) {
        // Inner permission join, as findUserBySid at sign-in: a group whose roles grant no
        // permission does not register its members.
        return fullRelation.selectMany(dsConf, JOIN_SQL + "join sec_role_permissions srp on sr.id=srp.roleid where ag.sid in (:sids) " + SORT,
                Map.of("sids", sids));
    }

    @Override
    public List<AamGroup> listByRoleId(Integer roleId) {
        // The filter on sr.id also trims the joined rows, so each group carries only its map to
        // roleId. Example: group A holds roles 1 and 2 and roleId is 1; this query yields A with
        // role 1 only.
        List<AamGroup> groups = withOutPermRelation.selectMany(dsConf, JOIN_SQL
                + " where sr.id = (:roleId) " + SORT, Map.of("roleId", roleId));

        // Reloading by id without the role filter returns A with both roles; the empty check
        // avoids a query with an empty id set.
        if (!groups.isEmpty()) {
            groups = listByIds(groups.stream().map(AamGroupBase::getId).collect(Collectors.toSet()));
        }

        return groups;
    }

    @Override
    public List<AamGroup> listByIds(Set<Integer> ids) {
        return withOutPermRelation.selectMany(dsConf, JOIN_SQL + " where ag.id in (:ids) " + SORT,
                Map.of("ids", ids));
    }

    @Override
    public List<AamGroup> listByDomain(boolean domain) {
        return withOutPermRelation.selectMany(dsConf, JOIN_SQL + " where ag.isdomain = (:domain) " + SORT,
                Map.of("domain", domain));
    }

    @Override
    public Optional<AamGroup> findById(Integer id) {
        // The plain relation has no joins, so only the group row is loaded.
        return relation.selectOneOpt(dsConf, "where ag.id=:id", Map.of("id", id));
    }

    @Override
    public List<AamGroup> listByRoleIdAndDomain(Integer roleId, boolean domain) {
        // There is no second load here, so each group carries only its map to roleId.
        return withOutPermRelation.selectMany(
                dsConf,
                JOIN_SQL + " where sr.id = (:roleId) and ag.isdomain = (:domain) " + SORT,
                Map.of("roleId", roleId, "domain", domain));
    }

}
