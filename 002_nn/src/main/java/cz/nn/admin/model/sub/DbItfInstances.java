package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.DbItfInstancesBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A server node (instance).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class DbItfInstances extends DbItfInstancesBase {
}
