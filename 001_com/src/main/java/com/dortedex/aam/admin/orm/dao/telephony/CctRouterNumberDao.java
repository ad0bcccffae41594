/*
 * Read access to router numbers by phone number, by user and by numeric maximum, a listing of all
 * numbers, and deletion by id; nothing here saves one.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;

import java.util.List;

/**
 * Router numbers: the phone numbers (prefixnum) that route calls to a destination.
 */
public interface CctRouterNumberDao {
    /**
     * The highest purely numeric phone number, or null when there is none.
     */
    Integer findTopPhoneNumber();

    /**
     * Null when no router number has this phone number.
     */
    CctRoutersNumber findByPhoneNumber(String phoneNumber);

    /**
     * The router number that routes to this call control user, or null when none does.
     */
    CctRoutersNumber findByUserId(Integer userId);

    /**
     * Every phone number in use, ordered.
     */
    List<String> findAllNumbers();

    void delete(Integer id);
}
