package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetIpPortStatBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A port in use on a node.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetIpPortStat extends NetIpPortStatBase {
}
