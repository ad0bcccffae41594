/*
 * Adds to the assignment row the address type it assigns for, joined through addrtypeid.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetInterfaceAddrAssignBase;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The address that a node uses for an address type.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceAddrAssign extends NetInterfaceAddrAssignBase {

    /**
     * Filled by the mapper from this row's addrtypeid.
     */
    @Assoc(fkHere = "addrtypeid")
    private NetInterfaceAddrType netInterfaceAddrType;
}
