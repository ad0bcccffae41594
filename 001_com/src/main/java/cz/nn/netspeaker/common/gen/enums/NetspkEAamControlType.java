/*
 * Pairs eight constants with int codes 0 to 7 in declaration order; the codes are set by hand, so
 * reordering constants changes ordinal() but not getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamControlType implements HasCode {
    PAGING_CALL(0),
    ZONE_TRIGGER(1),
    PROP_SOURCE_TRIGGER(2),
    PROP_SOURCE_SELECT(3),
    VOLUME_UP(4),
    VOLUME_DOWN(5),
    MUTE(6),
    ZONE_SOURCE_SELECT(7);

    private final int code;
}
