/*
 * Declares reads and writes of the rows that link an address to an address type on a node: assign
 * and unassign work on the full triple of ids, while the getters filter by node.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetInterfaceAddrAssign;

import java.util.List;
import java.util.Optional;

/**
 * Assignments of addresses to address types, per node.
 */
public interface NetInterfaceAddrAssignDao {

    /**
     * Assigns the address to the type on the node; an existing equal assignment is kept as it is.
     */
    void assign(Integer addrTypeId, Integer addrId, Integer nodeId);

    /**
     * Removes the assignment of the address to the type on the node, if there is one.
     */
    void unassign(Integer addrTypeId, Integer addrId, Integer nodeId);

    /**
     * The node's assignment for the type, the one with the lowest id if there are more.
     */
    Optional<NetInterfaceAddrAssign> getAssignedInterface(Integer addrTypeId, Integer nodeId);

    /**
     * All of the node's assignments of every type, ordered by id; empty when the node has none.
     */
    List<NetInterfaceAddrAssign> getAssignedInterfaces(Integer nodeId);
}
