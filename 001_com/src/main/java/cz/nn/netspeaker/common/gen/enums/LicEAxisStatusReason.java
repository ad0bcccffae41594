/*
 * Tags each status reason with an int code from 0 to 5; the codes are passed explicitly, so
 * reordering the constants would not change them.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LicEAxisStatusReason implements HasCode {
    LICENSE_EXPIRED(0),
    EXPANDED_NETWORK(1),
    RESYNC_PASSED(2),
    TRIAL_EXPIRED(3),
    RESYNC(4),
    EXPIRED(5)
    ;

    private final int code;
}
