/*
 * Saves, deletes and lists NetInterfaceBind rows through a mapper Relation, matching rows on the
 * objectid, objecttype and addrtypeid fields.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.admin.model.sub.NetInterfaceBind;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetIFaceBindDaoImpl implements NetIfaceBindDao {

    @Autowired
    private DSConf dsConf;

    private Relation<NetInterfaceBind> relation = new Relation<>(NetInterfaceBind.class);

    @Override
    public void saveNetInterfaceBind(NetInterfaceBind netInterfaceBind) {
        relation.save(dsConf, netInterfaceBind);
    }

    @Override
    public void deleteNetInterfaceBind(Integer interfaceId, int mediaInterfaceType, Integer addrTypeId) {
        // Removes every row that matches all three values. Map.of rejects null values, so a null
        // interfaceId or addrTypeId throws NullPointerException before any query runs.
        relation.deleteManyByFields(dsConf, Map.of(
                "objectid", interfaceId,
                "objecttype", mediaInterfaceType,
                "addrtypeid", addrTypeId
        ));
    }

    @Override
    public List<NetInterfaceBind> getNetInterfaceBinds(int mediaInterfaceType, Integer addrTypeId) {
        // Lists the bindings of one object type and address type across all object ids. The same
        // Map.of null rule applies to addrTypeId.
        return relation.loadManyByFields(dsConf, Map.of(
                "objecttype", mediaInterfaceType,
                "addrtypeid", addrTypeId
        ));
    }

}
