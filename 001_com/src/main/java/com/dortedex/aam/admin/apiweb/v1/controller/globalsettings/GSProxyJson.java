/*
 * Bean for proxy settings: access type, host and port, with Lombok accessors and Fields name
 * constants; no range or format checks are declared here.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import cz.nn.netspeaker.common.gen.enums.NetEProxyAccess;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
@NoArgsConstructor
public class GSProxyJson extends DirtyFieldJson {

    private NetEProxyAccess accessType;

    private String host;

    private Integer port;

}
