package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.X509MasterPublicKeyBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Points at the system's master public key.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class X509MasterPublicKey extends X509MasterPublicKeyBase {
}
