/*
 * Adds to the web server settings row an enum view of the minimal TLS protocol code.
 */
package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.NetWebProxyBase;
import cz.nn.common.enums.Cdri3ENetTlsFltProtocol;
import cz.nn.common.persistence.enums.EnumConverterBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Settings of the web (HTTP/HTTPS) server.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NetWebProxy extends NetWebProxyBase {

    /**
     * Read-only; a new converter maps tlsminprotocol on every call.
     */
    public Cdri3ENetTlsFltProtocol getTlsminprotocolEnum() {
        return new EnumConverterBase<>(Cdri3ENetTlsFltProtocol.class).convertToEntityAttribute(tlsminprotocol);
    }
}
