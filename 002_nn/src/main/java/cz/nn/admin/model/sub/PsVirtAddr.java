package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.PsVirtAddrBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A virtual port address.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class PsVirtAddr extends PsVirtAddrBase {
}
