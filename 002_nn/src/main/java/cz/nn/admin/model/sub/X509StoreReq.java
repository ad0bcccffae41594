package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.X509StoreReqBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A request to the engine to store uploaded certificate files.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class X509StoreReq extends X509StoreReqBase {
}
