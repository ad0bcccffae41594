/*
 * Maps each colouring type, from SOURCE_CATEGORY at 0 to CALENDAR at 9, to a consecutive int code
 * held in the final field behind getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetspkEAamColouringType implements HasCode {
    SOURCE_CATEGORY(0),
    SOURCE_TYPE(1),
    DEV_TYPE(2),
    ZONE(3),
    DEV(4),
    SINK(5),
    SOURCE(6),
    PROP_SOURCE(7),
    SCHEDULER(8),
    CALENDAR(9)
    ;

    private final int code;
}
