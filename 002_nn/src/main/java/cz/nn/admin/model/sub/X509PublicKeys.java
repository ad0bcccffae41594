package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.X509PublicKeysBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored public key.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class X509PublicKeys extends X509PublicKeysBase {
}
