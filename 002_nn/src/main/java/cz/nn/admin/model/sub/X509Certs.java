package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.X509CertsBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored certificate.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class X509Certs extends X509CertsBase {
}
