/*
 * Declares reads of SIP stack configurations by port, by type or by listening port, plus save and
 * delete by port.
 */
package cz.nn.admin.dao.sip;

import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.enums.SipStackECfgType;

import java.util.List;

/**
 * SIP stack configurations, one per port (virtual address).
 */
public interface SipStackCfgDao {

    /**
     * The configuration of the port; throws NoRecordException when there is none.
     */
    SipStackCfg load(int port);

    /**
     * Configurations of the type, each with its virtual address, ordered by port.
     */
    List<SipStackCfg> loadMany(SipStackECfgType type);

    /**
     * Every configuration, ordered by port.
     */
    List<SipStackCfg> getAll();

    /**
     * Configurations listening on this TCP port, plain or TLS.
     */
    List<SipStackCfg> getByTcpPort(int tcpPort);

    /**
     * Configurations listening on this UDP port, ordered by port; the list is empty when there are
     * none.
     */
    List<SipStackCfg> getByUdpPort(int udpPort);

    /**
     * Inserts a new configuration (null columns take their defaults) or updates a loaded one.
     */
    void save(SipStackCfg sipStackCfg);

    /**
     * Removes the port's configuration; a port without one is left unchanged.
     */
    void deleteByPort(int port);
}
