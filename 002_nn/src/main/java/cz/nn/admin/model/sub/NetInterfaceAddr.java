/*
 * Adds to the address row the mapper associations to its interface, its node and the assignments
 * that use it.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetInterfaceAddrBase;
import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An IP address of a network interface, with its interface, node and assignments.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceAddr extends NetInterfaceAddrBase {

    /**
     * Joined through this row's itfid; nodeid does the same for dbItfInstance below.
     */
    @Assoc(fkHere = "itfid")
    private NetInterface netInterface;

    @Assoc(fkHere = "nodeid")
    private DbItfInstances dbItfInstance;

    /**
     * Null until loaded with a join.
     */
    @Assoc(fkThere = "addrid")
    private List<NetInterfaceAddrAssign> netInterfaceAddrAssign;
}
