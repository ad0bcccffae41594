package cz.nn.admin.dao.sip;

import cz.nn.admin.model.sub.SipStackAttackLog;

import java.util.Optional;

/**
 * Attacks seen by the SIP stack.
 */
public interface SipStackAttackLogDao {

    /**
     * The attack from this address that started last.
     */
    Optional<SipStackAttackLog> getLatest(String srcIpAddr);
}
