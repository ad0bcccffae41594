/*
 * Declares listing, reading, creating, updating and deleting the trunks of one SIP server; every
 * call takes the server id, and calls on a single trunk also take its trunk id.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerTrunkJson;

import java.util.List;

/**
 * Trunks of a SIP server.
 */
public interface SipTrunkService {

    List<SipServerTrunkJson> listTrunks(int serverId);

    SipServerTrunkJson getTrunk(int serverId, int trunkId);

    int createTrunk(int serverId, SipServerTrunkJson trunkJson);

    void updateTrunk(int serverId, int trunkId, SipServerTrunkJson trunkJson);

    void deleteTrunk(int serverId, int trunkId);
}
