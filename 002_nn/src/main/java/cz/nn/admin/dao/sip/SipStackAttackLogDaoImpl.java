/*
 * Finds the latest attack logged for a source address through one mapper relation.
 */
package cz.nn.admin.dao.sip;

import cz.nn.admin.model.sub.SipStackAttackLog;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * SIP attack log read through the mapper.
 */
@Component
@RequiredArgsConstructor
public class SipStackAttackLogDaoImpl implements SipStackAttackLogDao {

    private final DSConf dsConf;

    private final Relation<SipStackAttackLog> relation = new Relation<>(SipStackAttackLog.class);

    @Override
    public Optional<SipStackAttackLog> getLatest(String srcIpAddr) {
        // Sorting by start descending puts the newest attack first, and id descending breaks ties
        // between attacks with the same start. An address with no rows gives an empty Optional.
        return relation.selectMany(dsConf, "where srcipaddr = :srcIpAddr order by start desc, id desc", Map.of("srcIpAddr", srcIpAddr))
                .stream()
                .findFirst();
    }
}
