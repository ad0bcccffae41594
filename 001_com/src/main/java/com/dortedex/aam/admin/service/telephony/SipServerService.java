/*
 * Declares listing, reading, creating, updating and deleting SIP servers, each single server
 * addressed by an int id.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerJson;

import java.util.List;

/**
 * SIP servers.
 */
public interface SipServerService {

    List<SipServerJson> listSipServers();

    SipServerJson getSipServer(int id);

    int createSipServer(SipServerJson sipServerJson);

    void deleteSipServer(int id);

    void updateSipServer(int id, SipServerJson sipServerJson);
}
