/*
 * Serves SIP stack configurations through two mapper relations. The plain relation handles
 * lookups, saves and deletes. The relation joined with the virtual address is used only by
 * loadMany. The port is the value that the single-row lookup, the delete and the join all key on.
 */
package cz.nn.admin.dao.sip;

import cz.nn.admin.model.sub.PsVirtAddr;
import cz.nn.admin.model.sub.SipStackCfg;
import cz.nn.common.enums.SipStackECfgType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * SIP stack configurations read and written through the mapper.
 */
@Component
@RequiredArgsConstructor
public class SipStackCfgDaoImpl implements SipStackCfgDao {

    private final DSConf dsConf;

    /**
     * withNonInsertableNulls on this relation is what gives inserts made by save the null-column
     * default behaviour; the joined relation is only read from.
     */
    private final Relation<SipStackCfg> relation = new Relation<>(SipStackCfg.class).withNonInsertableNulls();

    /**
     * The aliases ssc and pva are referenced in the join SQL of loadMany.
     */
    private final Relation<SipStackCfg> relationVirtAddr = new Relation<>(SipStackCfg.class)
            .withAlias("ssc")
            .withJoins(new ToOnePrim<>(PsVirtAddr.class).withAlias("pva"));

    /**
     * selectOne is given no ordering, so this lookup relies on at most one configuration per port.
     */
    @Override
    public SipStackCfg load(int port) {
        return relation.selectOne(dsConf, "where port = :port", Map.of("port", port));
    }

    @Override
    public List<SipStackCfg> loadMany(SipStackECfgType type) {
        // The inner join drops configurations whose port has no matching virtual address. The type
        // is bound as its getCode() value, not as the enum's name.
        return relationVirtAddr.selectMany(dsConf, "join ps_virt_addr pva on pva.virtaddr = ssc.port where ssc.type = :type order by ssc.port",
                Map.of("type", type.getCode()));
    }

    @Override
    public List<SipStackCfg> getAll() {
        return relation.selectMany(dsConf, "order by port");
    }

    /**
     * The same named parameter is bound to both columns, so one value matches either; a row whose
     * plain and TLS ports are equal is still returned once.
     */
    @Override
    public List<SipStackCfg> getByTcpPort(int tcpPort) {
        // TLS runs over TCP, so a TLS port is a TCP port too.
        return relation.selectMany(dsConf, "where tcp_port = :tcpPort or tls_port = :tcpPort order by port", Map.of("tcpPort", tcpPort));
    }

    @Override
    public List<SipStackCfg> getByUdpPort(int udpPort) {
        return relation.selectMany(dsConf, "where udp_port = :udpPort order by port", Map.of("udpPort", udpPort));
    }

    @Override
    public void save(SipStackCfg sipStackCfg) {
        relation.save(dsConf, sipStackCfg);
    }

    @Override
    public void deleteByPort(int port) {
        // Deletes every row with this port, so a port without a configuration is a no-op.
        relation.deleteManyByFields(dsConf, Map.of("port", port));
    }
}
