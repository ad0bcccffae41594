/*
 * Makes an RTP listener port even and rejects it when it falls within the dynamic port range that
 * the range DAO stores with type PORT.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.nnmapper.exception.NoRecordException;

/**
 * Port helpers.
 */
public class PortUtil {

    private PortUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The port to store for an RTP listener. RTP takes the even port of a pair (RTCP uses the odd
     * one above it), so an odd port is lowered by one, e.g. 5005 gives 5004. A port inside the
     * port range that the engine allocates from (the net_addr_range of type PORT) is rejected as
     * an invalid "port". Null stays null.
     */
    public static Integer getValidRTPPort(Integer port, NetAddrRangeDao netAddrRangeDao) {
        if (port == null) {
            return null;
        }
        // 5005 gives 5004, and an even port is kept as it is.
        int rtpPort = port - (port % 2);
        try {
            NetAddrRange dynamicRange = netAddrRangeDao.loadByType(NetEAddrRangeType.PORT);
            // For a PORT range, base holds the first port as decimal text and size the number of
            // ports.
            int first = Integer.parseInt(dynamicRange.getBase());
            int last = first + dynamicRange.getSize() - 1;
            // The pair rtpPort and rtpPort + 1 must both lie outside the range. With a range of
            // 10001 to 10999, port 10000 is rejected because its RTCP port 10001 is inside, while
            // 9998 passes.
            if (rtpPort + 1 >= first && rtpPort <= last) {
                throw AxisErrorException.reportInvalidValue("port",
                        "Port " + port + " lies in the dynamic port range " + first + "-" + last);
            }
        } catch (NoRecordException e) {
            // no dynamic port range configured
        }
        // When no dynamic range is stored, any even port is accepted.
        return rtpPort;
    }
}
