/*
 * Holds an authenticated API user as Spring Security UserDetails, with the digest hash in the
 * password slot so that DigestHashPasswordEncoder compares against it.
 */
package cz.nn.common.spring.web.security;

import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of the digest-authenticated API: the sec_users id and login, the digest hash (HA1) as
 * password, and the names of the user's permissions as authorities.
 */
@Getter
@ToString(exclude = "password")
public class SimpleUserDetails implements UserDetails {

    private final Integer id;

    private final String username;

    /**
     * Left out of toString, so logging the object does not print the hash.
     */
    private final String password;

    private final List<GrantedAuthority> authorities;

    public SimpleUserDetails(Integer id, String username, String password,
                             Collection<? extends GrantedAuthority> authorities) {
        this.id = id;
        this.username = username;
        this.password = password;
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null
        // collection or a null authority.
        this.authorities = List.copyOf(authorities);
    }
}
