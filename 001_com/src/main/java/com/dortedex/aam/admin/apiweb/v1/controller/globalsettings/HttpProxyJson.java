/*
 * Bean for web access to the server: HTTP and HTTPS switches and ports, minimum TLS protocol and
 * certificate id.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;

import cz.nn.common.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class HttpProxyJson extends DirtyFieldJson {

    private Boolean httpsEnabled;

    private Integer httpsPort;

    private Boolean httpEnabled;

    private Integer httpPort;

    private Cdri3ENetTlsFltProtocol tlsMinProtocol;

    /**
     * Null is allowed; a set id is checked when the web-access PUT body is validated.
     */
    @CertExistsAndHasPrivateKey(required = false)
    private Integer tlsCertId;

}
