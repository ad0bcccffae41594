/*
 * Looks up a login in two queries. The first finds the user's id and digest hash for the fixed
 * realm. The second finds the distinct permission names reachable through the user's direct role
 * maps. The hash becomes the password of the returned SimpleUserDetails, and the names become its
 * authorities.
 */
package cz.nn.common.spring.web.security.service;

import cz.nn.common.spring.web.security.SecurityServiceConfig;
import cz.nn.common.spring.web.security.SimpleUserDetails;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Users of the digest-authenticated API (/api, /vapix): sec users that have a digest hash in
 * {@link SecurityServiceConfig#DIGEST_REALM}, such as the site API user. The hash is the password
 * the digest filter checks; the permission names of the user's roles are the authorities.
 */
@Service("apiUserServiceImpl")
public class ApiUserServiceImpl implements WebUserService {

    /**
     * A user without a hash row in this realm is never found, whatever is stored in bcrypthash.
     */
    private static final String USER_SQL = "select su.id, h.hash from sec_users su "
            + "join sec_users_digest_hash h on h.userid = su.id "
            + "join sec_digest_realms r on r.id = h.realmid where su.login = :login and r.realm = :realm";

    /**
     * SecESourceType.USER: role maps granting their role to the user directly.
     */
    private static final int SOURCE_TYPE_USER = 1;

    /**
     * Only role maps with srctype 1 are followed. distinct keeps a single entry for a permission
     * that several roles grant, and rows with a null name are skipped.
     */
    private static final String PERMISSIONS_SQL = "select distinct srp.name from sec_role_maps srm "
            + "join sec_role_permissions srp on srp.roleid = srm.roleid "
            + "where srm.srcid = :userId and srm.srctype = :sourceType and srp.name is not null";

    private final NamedParameterJdbcTemplate jdbc;

    public ApiUserServiceImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        List<Map<String, Object>> users = jdbc.queryForList(USER_SQL,
                Map.of("login", username, "realm", SecurityServiceConfig.DIGEST_REALM));
        // Zero rows and more than one row both end as UsernameNotFoundException; several rows
        // would come from, for example, two hash rows for the same user in the realm.
        if (users.size() != 1) {
            throw new UsernameNotFoundException("No single API user " + username);
        }
        // The id is read through Number because the driver may return it as Integer or Long.
        Integer id = ((Number) users.get(0).get("id")).intValue();
        String hash = (String) users.get(0).get("hash");
        // A user with no matching role maps gets an empty authority list, not an error.
        List<SimpleGrantedAuthority> authorities = jdbc.queryForList(PERMISSIONS_SQL,
                        Map.of("userId", id, "sourceType", SOURCE_TYPE_USER), String.class).stream()
                .map(SimpleGrantedAuthority::new).toList();
        return new SimpleUserDetails(id, username, hash, authorities);
    }
}
