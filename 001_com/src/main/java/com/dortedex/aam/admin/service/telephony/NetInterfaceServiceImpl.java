/*
 * Turns network interface address records and node instances into JSON, and links interface
 * addresses to an address type through the assignment DAO. The public methods take an address type
 * as a string or enum, look up its database row, and pass that row's ID to the assign or unassign
 * call. The single-ID variants first load the address record to find its node. The class-level
 * transaction covers every public method, and the four mutating methods are also retried on
 * SaveException using delay and attempt counts read from configuration.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.addrtype.NodeInstanceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrTypeJson;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.dao.net.NetInterfaceAddrAssignDao;
import cz.nn.admin.dao.net.NetInterfaceAddrDao;
import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.List;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Declared on the class with no readOnly flag, so every public method, including the getters, runs
 * in a read-write Spring transaction.
 */
@Transactional
@Service
public class NetInterfaceServiceImpl implements NetInterfaceService {

  /**
   * The four DAOs are injected once through the constructor and never reassigned. The service
   * keeps no other state between calls.
   */
  private final DbItfInstancesDao dbItfInstancesDao;
  private final NetInterfaceAddrDao netInterfaceAddrDao;
  private final NetInterfaceAddrAssignDao netInterfaceAddrAssignDao;
  private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;

  public NetInterfaceServiceImpl(DbItfInstancesDao dbItfInstancesDao,
      NetInterfaceAddrDao netInterfaceAddrDao,
      NetInterfaceAddrAssignDao netInterfaceAddrAssignDao,
      NetInterfaceAddrTypeDao netInterfaceAddrTypeDao) {
    this.dbItfInstancesDao = dbItfInstancesDao;
    this.netInterfaceAddrDao = netInterfaceAddrDao;
    this.netInterfaceAddrAssignDao = netInterfaceAddrAssignDao;
    this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
  }

  /**
   * Both overloads resolve the type row through the DAO and differ only in the key type. The
   * shared builder below does the rest.
   */
  @Override
  public NetInterfaceAddrTypeJson getNetInterfaceAddrType(String addrType) {
    NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(
        addrType);
    return getNetInterfaceAddrTypeJson(netInterfaceAddrType);
  }

  @Override
  public NetInterfaceAddrTypeJson getNetInterfaceAddrType(NetEInterfaceAddrType type) {
    NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(
        type);
    return getNetInterfaceAddrTypeJson(netInterfaceAddrType);
  }

  /**
   * Loads the addresses assigned to the type's ID, flattens each with remap, then copies the
   * type's ID and name. A null type row from the DAO would throw NullPointerException at the first
   * getId() call.
   */
  private NetInterfaceAddrTypeJson getNetInterfaceAddrTypeJson(
      NetInterfaceAddrType netInterfaceAddrType) {
    List<NetInterfaceAddr> netInterfacesAssigned = netInterfaceAddrDao.getNetInterfacesAssigned(
        netInterfaceAddrType.getId());

    List<NetInterfaceFlatJson> netInterfaceJsons = netInterfacesAssigned.stream()
        .map(nia -> remap(nia))
        .toList();

    NetInterfaceAddrTypeJson netInterfaceAddrTypeJson = new NetInterfaceAddrTypeJson();
    netInterfaceAddrTypeJson.setAssignments(netInterfaceJsons);
    netInterfaceAddrTypeJson.setId(netInterfaceAddrType.getId());
    netInterfaceAddrTypeJson.setName(netInterfaceAddrType.getName());
    return netInterfaceAddrTypeJson;
  }

  /**
   * A SaveException reruns the whole method, including the type lookup, up to the configured
   * maximum number of attempts. Each retry waits the configured delay in milliseconds, and the
   * bean "retryLogger" is notified. Other exceptions are not retried.
   */
  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public void unassignInterface(NetEInterfaceAddrType addrType, Integer id, Integer nodeid) {
    // The assignment DAO works on the numeric ID of the type row, not on the enum, so the enum is
    // translated first.
    NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(
        addrType);
    netInterfaceAddrAssignDao.unassign(netInterfaceAddrType.getId(), id, nodeid);
  }

  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public void assignInterface(NetEInterfaceAddrType addrType, Integer id, Integer nodeid) {
    NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(
        addrType);
    netInterfaceAddrAssignDao.assign(netInterfaceAddrType.getId(), id, nodeid);
  }

  @Override
  public List<NetInterfaceFlatJson> getNetInterfaces(Integer nodeId) {
    // A null nodeId selects the unfiltered DAO overload and returns every address. Any other value
    // restricts the result to that node.
    List<NetInterfaceAddr> netInterfaces =
        nodeId != null ? netInterfaceAddrDao.getNetInterfaces(nodeId)
            : netInterfaceAddrDao.getNetInterfaces();

    return netInterfaces.stream()
        .map(nia -> remap(nia))
        .toList();
  }

  /**
   * Flattens one address into a row that carries the node name, the IP and the interface name.
   * Both getDbItfInstance() and getNetInterface() must be non-null, or this throws.
   */
  private static NetInterfaceFlatJson remap(NetInterfaceAddr nia) {
    NetInterfaceFlatJson netInterfaceJson = new NetInterfaceFlatJson();
    netInterfaceJson.setNodeName(nia.getDbItfInstance().getName());
    netInterfaceJson.setIpAddress(nia.getIpaddr());
    netInterfaceJson.setItfName(nia.getNetInterface().getName());
    netInterfaceJson.setNetInterfaceAddrId(nia.getId());
    netInterfaceJson.setNodeId(nia.getNodeid());
    return netInterfaceJson;
  }

  @Override
  public List<NodeInstanceJson> getNodeInstances() {
    List<DbItfInstances> netInstances =
        dbItfInstancesDao.getAll();

    return netInstances.stream()
        .map(ins -> remap(ins))
        .toList();
  }

  /**
   * This overload is chosen by the argument type. The lambda in getNodeInstances reaches it
   * because its elements are DbItfInstances.
   */
  private NodeInstanceJson remap(DbItfInstances ins) {
    NodeInstanceJson nodeInstanceJson = new NodeInstanceJson();
    nodeInstanceJson.setId(ins.getId());
    nodeInstanceJson.setName(ins.getName());
    return nodeInstanceJson;
  }

  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public void unassignInterfaceAdr(NetEInterfaceAddrType addrType, Integer id) {
    // Unlike unassignInterface, the caller does not pass the node. It is read from the stored
    // address, so an unknown id fails here, before anything is changed.
    NetInterfaceAddr netInterfaceAddr = netInterfaceAddrDao.getNetInterfaceAddr(id);
    NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(
        addrType);
    netInterfaceAddrAssignDao.unassign(
        netInterfaceAddrType.getId(), id, netInterfaceAddr.getNodeid());
  }

  @Retryable(value = {SaveException.class},
      maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
      backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
      listeners = "retryLogger")
  @Override
  public void assignInterfaceAdr(NetEInterfaceAddrType addrType, Integer id) {
    // Mirrors unassignInterfaceAdr. The node ID comes from the address record loaded by id, then
    // the assign call receives the type row's ID.
    NetInterfaceAddr netInterfaceAddr = netInterfaceAddrDao.getNetInterfaceAddr(id);
    NetInterfaceAddrType netInterfaceAddrType = netInterfaceAddrTypeDao.getNetInterfaceAddrType(
        addrType);
    netInterfaceAddrAssignDao.assign(netInterfaceAddrType.getId(), id, netInterfaceAddr.getNodeid());
  }
}
