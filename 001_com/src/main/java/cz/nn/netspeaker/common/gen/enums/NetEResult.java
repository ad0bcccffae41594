/*
 * Maps network results to int codes 0 to 11: OK is 0, codes 1 to 5 are LOCAL_ constants and codes
 * 6 to 11 are REMOTE_ constants, so any code of 6 or more names a REMOTE_ result.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEResult implements HasCode {
    OK(0),
    LOCAL_NETWORK_ERROR(1),
    LOCAL_ADDR_NOT_RESOLVED(2),
    LOCAL_ADDR_ALREADY_USED(3),
    LOCAL_ADDR_NOT_MAPPED(4),
    LOCAL_HOST_ERROR(5),
    REMOTE_NETWORK_ERROR(6),
    REMOTE_ADDR_NOT_RESOLVED(7),
    REMOTE_HOST_ERROR(8),
    REMOTE_HOST_NOT_REACHABLE(9),
    REMOTE_HOST_CLOSED(10),
    REMOTE_CONN_REFUSED(11)
    ;

    private final int code;
}
