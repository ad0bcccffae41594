package com.dortedex.aam.admin.service;

/**
 * Security users of the operational API.
 */
public interface SecUserService {

    /**
     * The sec_users id of the site API user who made the current (digest authenticated) request.
     */
    Integer getCurrentSiteUserId();
}
