/*
 * Concrete PTP port model, with all fields inherited from NetPtpPortBase.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetPtpPortBase;

public class NetPtpPort extends NetPtpPortBase {

}
