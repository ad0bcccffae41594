package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.addrtype.NodeInstanceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.NetInterfaceAddrTypeJson;

import cz.nn.common.enums.NetEInterfaceAddrType;

import java.util.List;

/**
 * Manages which net interface addresses are assigned to each address type. The Adr variants take
 * the node from the stored address record, while the other two take it from the caller.
 * getNetInterfaces returns addresses of every node when nodeId is null.
 */
public interface NetInterfaceService {

  /**
   * Return net interface address type
   * @param addrType Address type
   * @return Net interface address type JSON
   */
  NetInterfaceAddrTypeJson getNetInterfaceAddrType(String addrType);

  /**
   * Return net interface address type
   * @param addrType Address type
   * @return Net interface address type JSON
   */
  NetInterfaceAddrTypeJson getNetInterfaceAddrType(NetEInterfaceAddrType addrType);

  /**
   * Unassign interface
   * @param addrType Address type
   * @param id Record ID
   */
  void unassignInterface(NetEInterfaceAddrType addrType, Integer id, Integer nodeid);

  /**
   * Assign interface
   * @param addrType Address type
   * @param id Record ID
   */
  void assignInterface(NetEInterfaceAddrType addrType, Integer id, Integer nodeid);

  /**
   * Unassign interface address
   * @param addrType Address type
   * @param id Record ID
   */
  void unassignInterfaceAdr(NetEInterfaceAddrType addrType, Integer id);

  /**
   * Assign interface address
   * @param addrType Address type
   * @param id Record ID
   */
  void assignInterfaceAdr(NetEInterfaceAddrType addrType, Integer id);

  /**
   * Return list of net interfaces addresses
   * @param nodeId Filter by node
   * @return List of net interfaces addresses
   */
  List<NetInterfaceFlatJson> getNetInterfaces(Integer nodeId);

  /**
   * Return node instances
   * @return Node instances
   */
  List<NodeInstanceJson> getNodeInstances();
}
