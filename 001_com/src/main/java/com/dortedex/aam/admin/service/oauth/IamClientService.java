/*
 * Contract for getting this server's IAM client data, registering arbitrary clients and
 * unregistering the server's own client.
 */
package com.dortedex.aam.admin.service.oauth;

import com.dortedex.aam.admin.api.json.IamClientData;

import java.util.Map;

import org.springframework.http.ResponseEntity;

public interface IamClientService {
    IamClientData getServerClientData();
    ResponseEntity<IamClientData> registerClient(Map<String, Object> data);
    void unregisterServerClient();
}
