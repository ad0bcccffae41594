package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.SecDigestRealmsBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A digest authentication realm; the same table as the web security layer's SecDigestRealms.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SecDigestRealms extends SecDigestRealmsBase {
}
