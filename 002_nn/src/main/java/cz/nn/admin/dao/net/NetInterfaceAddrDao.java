package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetInterfaceAddr;

import java.util.List;

/**
 * Addresses of the nodes' network interfaces.
 */
public interface NetInterfaceAddrDao {

    /**
     * Throws NoRecordException when no address has this id.
     */
    NetInterfaceAddr getNetInterfaceAddr(Integer id);

    /**
     * The address with this text and the lowest id; throws NoSuchElementException when there is
     * none.
     */
    NetInterfaceAddr getNetInterfaceAddrByIp(String ipAddr);

    /**
     * All addresses with their interface and their assignments, each with its address type.
     */
    List<NetInterfaceAddr> getNetInterfaceAddrFull();

    /**
     * The node's addresses with their interface and node.
     */
    List<NetInterfaceAddr> getNetInterfaces(Integer nodeId);

    /**
     * All addresses with their interface and node.
     */
    List<NetInterfaceAddr> getNetInterfaces();

    /**
     * Addresses assigned to the address type on any node, with their interface and node.
     */
    List<NetInterfaceAddr> getNetInterfacesAssigned(Integer addrTypeId);
}
