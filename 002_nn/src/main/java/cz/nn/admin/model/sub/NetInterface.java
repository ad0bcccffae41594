package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetInterfaceBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A network interface of a node.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetInterface extends NetInterfaceBase {
}
