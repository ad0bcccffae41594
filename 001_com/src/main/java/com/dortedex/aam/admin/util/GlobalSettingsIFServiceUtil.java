/*
 * Brings the stored IP ranges of one address container in line with a new list, matching rows to
 * entries by position. Existing rows are overwritten, extra entries become new rows, and leftover
 * rows are deleted by id. The container DAO supplies the container and its ranges, and the range
 * DAO saves or deletes each row.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.NetAddrContainerDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;

import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;

import java.util.List;

/**
 * Network settings shared by the global settings services.
 */
public class GlobalSettingsIFServiceUtil {

    private GlobalSettingsIFServiceUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Replaces the address ranges of the owner's container with ipRanges. Stored ranges are
     * reused in id order, missing ones are added and surplus ones deleted. The container must
     * exist (NoRecordException otherwise).
     */
    public static void saveContainerRanges(NetEAddrContainerOwnerType ownerType, Integer ownerId, List<IPRange> ipRanges,
                                           NetAddrContainerDao netAddrContainerDao, NetAddrRangeDao netAddrRangeDao) {
        NetAddrContainer container = netAddrContainerDao.getNetAddrContainer(ownerType.getCode(), ownerId);
        // A container with no range list is treated as empty, so every entry becomes a new row.
        List<NetAddrRange> stored = container.getRanges() != null ? container.getRanges() : List.of();
        for (int i = 0; i < ipRanges.size(); i++) {
            // Rows are reused by position: with 2 stored rows and 3 entries, rows 0 and 1 are
            // overwritten and a third row is created. Every reused row is saved again even when
            // its values are unchanged, and its type is always set to IP.
            NetAddrRange range = i < stored.size() ? stored.get(i) : new NetAddrRange();
            range.setContainerid(container.getId());
            range.setType(NetEAddrRangeType.IP.getCode());
            range.setBase(ipRanges.get(i).getBase());
            range.setSize(ipRanges.get(i).getSize());
            netAddrRangeDao.save(range);
        }
        // Rows past the end of the new list are removed: 3 stored rows and 1 entry delete stored
        // rows 1 and 2. An empty ipRanges deletes every stored row.
        for (int i = ipRanges.size(); i < stored.size(); i++) {
            netAddrRangeDao.delete(stored.get(i).getId());
        }
    }
}
