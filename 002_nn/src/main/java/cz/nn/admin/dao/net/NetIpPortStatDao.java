/*
 * Declares one read that returns every port the engine reports as in use.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetIpPortStat;

import java.util.List;

/**
 * Ports in use as the engine reports them.
 */
public interface NetIpPortStatDao {

    List<NetIpPortStat> getIpPortStats();
}
