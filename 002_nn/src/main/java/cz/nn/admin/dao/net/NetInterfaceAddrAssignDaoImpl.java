/*
 * Implements assignments with one mapper relation. assign looks for a row with the same three ids
 * before saving a new one, so repeated calls leave a single row, and unassign deletes by the same
 * three ids.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetInterfaceAddrAssign;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Address assignments read and written through the mapper.
 */
@Component
@RequiredArgsConstructor
public class NetInterfaceAddrAssignDaoImpl implements NetInterfaceAddrAssignDao {

    private final DSConf dsConf;

    private final Relation<NetInterfaceAddrAssign> relation = new Relation<>(NetInterfaceAddrAssign.class);

    @Override
    public void assign(Integer addrTypeId, Integer addrId, Integer nodeId) {
        // Map.of throws NullPointerException if any of the three ids is null, so a null id fails
        // here before any query runs.
        Map<String, Object> fields = Map.of("addrtypeid", addrTypeId, "addrid", addrId, "nodeid", nodeId);
        // Only an empty result leads to the insert; a matching row turns the call into a no-op, so
        // assign(1, 5, 2) called twice stores one row.
        if (relation.loadManyByFields(dsConf, fields).isEmpty()) {
            NetInterfaceAddrAssign assign = new NetInterfaceAddrAssign();
            assign.setAddrtypeid(addrTypeId);
            assign.setAddrid(addrId);
            assign.setNodeid(nodeId);
            relation.save(dsConf, assign);
        }
    }

    @Override
    public void unassign(Integer addrTypeId, Integer addrId, Integer nodeId) {
        // Deletes every row matching all three ids; when nothing matches, nothing is deleted and
        // no error is raised.
        relation.deleteManyByFields(dsConf, Map.of("addrtypeid", addrTypeId, "addrid", addrId, "nodeid", nodeId));
    }

    @Override
    public Optional<NetInterfaceAddrAssign> getAssignedInterface(Integer addrTypeId, Integer nodeId) {
        // Ordering by id makes findFirst pick the same row each time when the node holds more than
        // one address for the type.
        return relation.selectMany(dsConf, "where addrtypeid = :addrTypeId and nodeid = :nodeId order by id",
                        Map.of("addrTypeId", addrTypeId, "nodeId", nodeId))
                .stream()
                .findFirst();
    }

    @Override
    public List<NetInterfaceAddrAssign> getAssignedInterfaces(Integer nodeId) {
        return relation.selectMany(dsConf, "where nodeid = :nodeId order by id", Map.of("nodeId", nodeId));
    }
}
