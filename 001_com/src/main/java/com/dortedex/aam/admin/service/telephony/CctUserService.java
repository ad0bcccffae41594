package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;

/**
 * Call control users (cct_users): the internal numbers that calls are routed to.
 */
public interface CctUserService {

    /**
     * Creates a user with the internal number, a member of the group groupName of the port;
     * returns its id.
     */
    Integer createCctUserInGroup(Integer portId, String name, String internalNumber, String groupName);

    /**
     * Gives the user, and the router number that reaches it, the phone number of the VoIP
     * settings.
     */
    void updateVoipByUserId(Integer userId, VoipJson voipJson);
}
