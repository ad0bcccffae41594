/*
 * Gives the operational API the sec_users id of whoever made the current request, reading only the
 * security context bound to the current thread and, when needed, SecUsersDao.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.orm.dao.SecUsersDao;

import cz.nn.common.spring.web.security.SimpleUserDetails;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Reads the user from the security context. The digest filter puts a SimpleUserDetails holding the
 * id there; for any other principal the site API user is looked up by its login.
 */
@Service
public class SecUserServiceImpl implements SecUserService {

    private final SecUsersDao secUsersDao;

    public SecUserServiceImpl(SecUsersDao secUsersDao) {
        this.secUsersDao = secUsersDao;
    }

    @Override
    public Integer getCurrentSiteUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            // With no authentication the call fails instead of returning null, so a missing
            // sign-in never reaches callers as a null id.
            throw new AuthenticationCredentialsNotFoundException("No user is signed in");
        }
        if (authentication.getPrincipal() instanceof SimpleUserDetails userDetails) {
            return userDetails.getId();
        }
        // Any other principal costs a database query on every call, matching
        // authentication.getName() against the API users.
        return secUsersDao.getApiSecUserByUsername(authentication.getName()).getId();
    }
}
