/*
 * CRUD operations on the clients of one SIP server, addressed by server ID and client ID, plus a
 * lookup of all user IDs and authentication IDs in use.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipserver.SipServerClientJson;

import java.util.List;
import java.util.Map;

public interface SipClientService {

  List<SipServerClientJson> listClients(int serverId);

  SipServerClientJson getClient(int serverId, int clientId);

  int createClient(int serverId, SipServerClientJson clientJson);

  void updateClient(int serverId, int clientId, SipServerClientJson clientJson);

  void deleteClient(int serverId, int clientId);

  Map<String, List<String>> listUserIds();
}
