package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_web_proxy: settings of the web (HTTP/HTTPS) server.
 */
@Getter
@Setter
@ToString
public class NetWebProxyBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Maximal number of clients
     */
    protected Integer maxclients;
    /**
     * HTTP port
     */
    protected Integer tcpport;
    /**
     * HTTP enabled
     */
    protected Boolean tcpenable;
    /**
     * HTTPS port
     */
    protected Integer tlsport;
    /**
     * Minimal TLS protocol code, see Cdri3ENetTlsFltProtocol
     */
    protected Integer tlsminprotocol;
    /**
     * HTTPS enabled
     */
    protected Boolean tlsenable;
    /**
     * HTTPS certificate (x509_certs), null for a generated one
     */
    protected Integer tlscertid;
}
