package com.dortedex.aam.admin.service.telephony;

/**
 * Call control routers (cct_routers) and the phone numbers they route (cct_routers_number).
 */
public interface CctRouterService {

    /**
     * The id of the router with this name, created first when there is none.
     *
     * @param sipRouter whether a newly created router routes SIP calls
     */
    Integer createOrGetRouterByName(String name, boolean sipRouter);

    /**
     * Makes the router route the phone number to the call control user; returns the id of the new
     * router number.
     */
    Integer createCctRoutersNumber(Integer userId, Integer routerId, String phoneNumber);
}
