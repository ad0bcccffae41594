/*
 * Declares setting, reading and deleting the RTP interface of a virtual port addressed by its
 * virtaddr, and listing node interfaces for that virtaddr.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.NodeIfaceJson;

import java.util.List;

/**
 * RTP interfaces of a virtual port.
 */
public interface VirtualPortInterfaceService {

    void setRtpInterface(Integer virtaddr, MediaRtpInterfaceJson mediaRtpInterfaceJson);

    void deleteRtpInterface(Integer virtaddr);

    MediaRtpInterfaceJson getRtpInterface(Integer virtaddr);

    List<NodeIfaceJson> getNodesIface(Integer virtaddr);
}
