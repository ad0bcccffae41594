package cz.nn.common.spring.web.security;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the security layer: the DAOs of users, roles and digest hashes, and
 * apiUserServiceImpl, the user store of the digest-authenticated API.
 */
@Configuration
@ComponentScan({"cz.nn.common.spring.web.security.dao", "cz.nn.common.spring.web.security.service"})
public class SecurityServiceConfig {

    /**
     * Realm of the API users' digest hashes. It is part of every stored hash, so changing it
     * invalidates them all.
     */
    public static final String DIGEST_REALM = "NnLibRealm";
}
