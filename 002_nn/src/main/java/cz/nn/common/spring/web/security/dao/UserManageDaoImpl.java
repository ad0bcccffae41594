/*
 * Maintains users' roles and digest hashes through nnmapper Relations, one per table, and answers
 * the one cross-table question, a user's SIP stack port, with plain SQL through
 * NamedParameterJdbcTemplate. updateUser keeps the user's role maps in step with a set of role
 * names. The hash methods fetch or create the per-realm hash record that callers then fill and
 * save. The port and realm methods let callers find the realms that belong to a SIP stack user's
 * port.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UserManageDaoImpl implements UserManageDao {

    /**
     * SecESourceType.USER: a role map granting its role to a user.
     */
    static final int SOURCE_TYPE_USER = 1;

    /**
     * SecEUserOwnerType.SIP_STACK_USER: a sec user owned by a sip_stack_users row.
     */
    static final int OWNER_SIP_STACK_USER = 0x00110000;

    /**
     * SecERealmOwnerType.SIP_STACK_PORT: a realm owned by a SIP stack port.
     */
    static final int REALM_OWNER_SIP_STACK_PORT = 0x00110000;

    /**
     * Joins on owner_id and owner_type, so only sec users owned by a sip_stack_users row give a
     * port.
     */
    private static final String PORT_SQL = "select ssu.port from sip_stack_users ssu "
            + "join sec_users su on su.owner_id = ssu.id and su.owner_type = :ownerType where su.id = :userId";

    private final DSConf dsConf;

    private final NamedParameterJdbcTemplate jdbc;

    private final Relation<SecUsers> userRelation = new Relation<>(SecUsers.class).withNonInsertableNulls();

    private final Relation<SecRoles> roleRelation = new Relation<>(SecRoles.class);

    private final Relation<SecRoleMaps> roleMapRelation = new Relation<>(SecRoleMaps.class);

    private final Relation<SecUsersDigestHash> hashRelation = new Relation<>(SecUsersDigestHash.class);

    private final Relation<SecDigestRealms> realmRelation = new Relation<>(SecDigestRealms.class);

    public UserManageDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc) {
        this.dsConf = dsConf;
        this.jdbc = jdbc;
    }

    @Override
    public void updateUser(SecUsers user, Set<String> roleNames) {
        // Saving first means the role maps below use the user's id as stored.
        userRelation.save(dsConf, user);
        List<Integer> roleIds = new ArrayList<>();
        for (String roleName : roleNames) {
            // Several roles may share a name; each of them is granted.
            List<SecRoles> roles = roleRelation.loadManyByFields(dsConf, Map.of("name", roleName));
            if (roles.isEmpty()) {
                log.warn("No role named {}, user {} does not get it", roleName, user.getLogin());
            }
            roles.forEach(role -> roleIds.add(role.getId()));
        }
        // Only maps with srctype 1 are loaded, so group maps whose srcid happens to equal the
        // user's id stay untouched.
        List<SecRoleMaps> maps = roleMapRelation.loadManyByFields(dsConf,
                Map.of("srcid", user.getId(), "srctype", SOURCE_TYPE_USER));
        for (SecRoleMaps map : maps) {
            // getRoleid returns an Integer, so this is List.remove(Object): it takes out the first
            // equal id and reports whether one was there. With existing maps for roles 1 and 3 and
            // wanted ids [1, 2], the map of 1 stays, the map of 3 is deleted and [2] is left to
            // create. A second map for role 1 would also be deleted.
            if (!roleIds.remove(map.getRoleid())) {
                roleMapRelation.deleteOneById(dsConf, map.getId());
            }
        }
        for (Integer roleId : roleIds) {
            SecRoleMaps map = new SecRoleMaps();
            map.setRoleid(roleId);
            map.setSrcid(user.getId());
            map.setSrctype(SOURCE_TYPE_USER);
            // Every map created here gets objtype 0 and the current time as created.
            map.setObjtype(0);
            map.setCreated(LocalDateTime.now());
            roleMapRelation.save(dsConf, map);
        }
    }

    @Override
    public SecUsersDigestHash getDigestHashRecord(Integer userId, Integer realmId) {
        return NeedOneUtil.getOneOpt(hashRelation.loadManyByFields(dsConf,
                        Map.of("userid", userId, "realmid", realmId)), SecUsersDigestHash.class).orElseGet(() -> {
                    SecUsersDigestHash hash = new SecUsersDigestHash();
                    hash.setUserid(userId);
                    hash.setRealmid(realmId);
                    return hash;
                });
    }

    @Override
    public void saveDigestHash(SecUsersDigestHash hash) {
        hashRelation.save(dsConf, hash);
    }

    @Override
    public List<SecUsersDigestHash> getDigestHashForUser(Integer userId) {
        return hashRelation.loadManyByFields(dsConf, Map.of("userid", userId));
    }

    @Override
    public Integer getPortForUser(Integer userId) {
        List<Integer> ports = jdbc.queryForList(PORT_SQL,
                Map.of("ownerType", OWNER_SIP_STACK_USER, "userId", userId), Integer.class);
        // The first port is used when several rows match; no row gives null.
        return ports.isEmpty() ? null : ports.get(0);
    }

    @Override
    public List<SecDigestRealms> getDigestRealmsForPort(Integer portId) {
        // Copying into an ArrayList keeps the returned list modifiable, whatever loadManyByFields
        // returns.
        return new ArrayList<>(realmRelation.loadManyByFields(dsConf,
                Map.of("ownerType", REALM_OWNER_SIP_STACK_PORT, "ownerId", portId)));
    }

    @Override
    public SecDigestRealms getRealm(Integer realmId) {
        return realmRelation.loadOneById(dsConf, realmId);
    }
}
