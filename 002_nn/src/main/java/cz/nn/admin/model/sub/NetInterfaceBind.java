package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetInterfaceBindBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A bind of an object to an address type.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceBind extends NetInterfaceBindBase {
}
