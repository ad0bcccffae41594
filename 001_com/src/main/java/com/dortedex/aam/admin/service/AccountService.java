/*
 * Declares reading and updating the account of whoever is currently signed in.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccountJson;

/**
 * The account of the signed-in user.
 */
public interface AccountService {

    AccountJson getCurrentUserAccount();

    void updateCurrentUserAccount(AccountJson accountJson);
}
