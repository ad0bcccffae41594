/*
 * Contract for saving, deleting and listing network interface bindings, keyed by object id, media
 * interface type and address type id.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.admin.model.sub.NetInterfaceBind;

import java.util.List;

public interface NetIfaceBindDao {
    void saveNetInterfaceBind(NetInterfaceBind netInterfaceBind);

    void deleteNetInterfaceBind(Integer interfaceId, int mediaInterfaceType, Integer addrTypeId);

    List<NetInterfaceBind> getNetInterfaceBinds(int mediaInterfaceType, Integer addrTypeId);
}
