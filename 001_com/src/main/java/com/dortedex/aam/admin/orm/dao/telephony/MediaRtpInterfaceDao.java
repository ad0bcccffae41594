/*
 * Persistence for RTP interfaces: list all, find one by virtual address together with an address
 * type and a bind type, save one, and delete one by id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;

import java.util.List;
import java.util.Optional;

/**
 * RTP interfaces: the UDP port block (udpfrom to udpto) a virtual address sends media from.
 */
public interface MediaRtpInterfaceDao {
    List<MediaRtpInterface> getAll();

    /**
     * The interface of the virtual address that has a network interface bind of this address type
     * and bind type.
     */
    Optional<MediaRtpInterface> getMediaRtpInterfaceByVirtaddr(Integer virtaddr, Integer addrTypeId, int bindType);

    void saveMediaRtpInterface(MediaRtpInterface mediaRtpInterface);

    void deleteRtpInterface(Integer id);
}
