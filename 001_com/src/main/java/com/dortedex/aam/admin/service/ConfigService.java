/*
 * Declares reading and updating the global server and network management settings, and storing IP
 * ranges for an address container owner.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.GlobalServerJson;
import com.dortedex.aam.admin.api.json.NetManagementJson;
import com.dortedex.aam.admin.util.IPRange;

import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;

import java.util.List;

/**
 * Global server and network management settings.
 */
public interface ConfigService {

    GlobalServerJson getGlobalServer();

    NetManagementJson getNetManagement();

    void updateNetManagement(NetManagementJson msgbtJson);

    void updateGlobalServer(GlobalServerJson globalServerJson);

    /**
     * The owner is named by its type and id together, and the list holds the ranges to store for
     * that owner.
     */
    void saveContainerRanges(NetEAddrContainerOwnerType ownerType, Integer ownerId, List<IPRange> ipRanges);
}
