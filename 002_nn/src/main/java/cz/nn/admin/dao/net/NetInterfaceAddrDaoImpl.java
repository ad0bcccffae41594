/*
 * Reads interface addresses through three mapper relations over the same aliased table. A plain
 * one serves lookups by id or text, one also maps the interface and the node, and one maps the
 * interface plus every assignment with its address type. Each query pairs a relation with join SQL
 * written against that relation's aliases, so renaming an alias in one place means renaming it in
 * the other.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterface;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.admin.model.sub.NetInterfaceAddrAssign;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Interface addresses read through the mapper, joined with their interface, node and
 * assignments where callers need them.
 */
@Component
@RequiredArgsConstructor
public class NetInterfaceAddrDaoImpl implements NetInterfaceAddrDao {

    /**
     * Joins the interface (ni) and the node (dii); addresses missing either are left out.
     */
    private static final String JOIN_ITF_NODE = "join net_interface ni on ni.id = nia.itfid join db_itf_instances dii on dii.id = nia.nodeid ";

    private final DSConf dsConf;

    /**
     * Maps only the address columns, for the lookups that need no joined data.
     */
    private final Relation<NetInterfaceAddr> relation = new Relation<>(NetInterfaceAddr.class).withAlias("nia");

    /**
     * The aliases ni and dii are referenced in JOIN_ITF_NODE.
     */
    private final Relation<NetInterfaceAddr> relationItfNode = new Relation<>(NetInterfaceAddr.class)
            .withAlias("nia")
            .withJoins(
                    new ToOnePrim<>(NetInterface.class).withAlias("ni"),
                    new ToOnePrim<>(DbItfInstances.class).withAlias("dii")
            );

    /**
     * Maps the interface as a single object and the assignments as a collection, each with its
     * address type; the ni, niaa and niat aliases must match the SQL in getNetInterfaceAddrFull.
     */
    private final Relation<NetInterfaceAddr> relationFull = new Relation<>(NetInterfaceAddr.class)
            .withAlias("nia")
            .withJoins(
                    new ToOnePrim<>(NetInterface.class).withAlias("ni"),
                    new ToMany<>(NetInterfaceAddrAssign.class)
                            .withAlias("niaa")
                            .withJoins(
                                    new ToOnePrim<>(NetInterfaceAddrType.class).withAlias("niat")
                            )
            );

    @Override
    public NetInterfaceAddr getNetInterfaceAddr(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public NetInterfaceAddr getNetInterfaceAddrByIp(String ipAddr) {
        // Several rows may share the same address text, so they are ordered by id and the first is
        // taken; orElseThrow raises NoSuchElementException for an unknown address.
        return relation.selectMany(dsConf, "where nia.ipaddr = :ipAddr order by nia.id", Map.of("ipAddr", ipAddr))
                .stream()
                .findFirst()
                .orElseThrow();
    }

    @Override
    public List<NetInterfaceAddr> getNetInterfaceAddrFull() {
        // The interface join is inner, so addresses without an interface are dropped. The
        // assignment and type joins are left joins, so an address with no assignments still
        // appears once. Ordering by nia.id and then niaa.id keeps each address's rows together:
        // address 3 with assignments 7 and 9 gives two consecutive rows. The node is not joined
        // here.
        return relationFull.selectMany(dsConf, "join net_interface ni on ni.id = nia.itfid"
                + " left join net_interface_addr_assign niaa on niaa.addrid = nia.id"
                + " left join net_interface_addr_type niat on niat.id = niaa.addrtypeid"
                + " order by nia.id, niaa.id");
    }

    @Override
    public List<NetInterfaceAddr> getNetInterfaces(Integer nodeId) {
        return relationItfNode.selectMany(dsConf, JOIN_ITF_NODE + "where nia.nodeid = :nodeId order by nia.id", Map.of("nodeId", nodeId));
    }

    @Override
    public List<NetInterfaceAddr> getNetInterfaces() {
        return relationItfNode.selectMany(dsConf, JOIN_ITF_NODE + "order by nia.id");
    }

    @Override
    public List<NetInterfaceAddr> getNetInterfacesAssigned(Integer addrTypeId) {
        // The exists subquery filters without joining assignments, so an address with two
        // assignment rows for the same type is still returned once.
        return relationItfNode.selectMany(dsConf, JOIN_ITF_NODE
                + "where exists (select 1 from net_interface_addr_assign niaa where niaa.addrid = nia.id and niaa.addrtypeid = :addrTypeId)"
                + " order by nia.id", Map.of("addrTypeId", addrTypeId));
    }
}
