package cz.nn.common.spring.web.security.service;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * User store of a web security chain; loadUserByUsername gives a
 * {@link cz.nn.common.spring.web.security.SimpleUserDetails}.
 */
public interface WebUserService extends UserDetailsService {
}
