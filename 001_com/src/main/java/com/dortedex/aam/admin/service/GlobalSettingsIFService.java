/*
 * Declares the network settings operations: listing nodes, assigning interface addresses to nodes,
 * multicast and port ranges, Bonjour settings, web access through an HTTP proxy, and the list of
 * interface address types.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.BonjourJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.HttpProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.MCastRangeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrAssignListJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrFullJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrTypeJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NodeInfoJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.PortRangeJson;

import java.util.List;

/**
 * Network settings: nodes, their interface addresses, multicast and port ranges, Bonjour and web access.
 */
public interface GlobalSettingsIFService {

    List<NodeInfoJson> getNodes();

    /**
     * Assigns a list of interface addresses to the node with this id.
     */
    void assignInterfaces(int nodeId, NetInterfaceAddrAssignListJson netInterfaceAddrAssignJson);

    void unassignInterface(int nodeId, int netInterfaceAddrId);

    /**
     * The node id here is a nullable Integer, unlike the int ids taken by assign and unassign.
     */
    List<NetInterfaceAddrJson> getNetInterfaceAddrs(Integer nodeId);

    List<NetInterfaceAddrFullJson> getNetInterfaceAddrsFull();

    MCastRangeJson getMCastRange();

    void setMCastRange(MCastRangeJson mCastRangeJson);

    /**
     * Bonjour has both a single-item setter and a global setter, but only the global setting has a
     * getter.
     */
    void setBonjourSingle(BonjourJson bonjourJson);

    void setBonjourGlobal(BonjourJson bonjourJson);

    BonjourJson getBonjourGlobal();

    HttpProxyJson getWebAccess();

    void updateWebAccess(HttpProxyJson httpProxyJson);

    List<NetInterfaceAddrTypeJson> getNetInterfaceAddrTypes();

    void setPortRange(PortRangeJson range);

    PortRangeJson getPortRange();
}
