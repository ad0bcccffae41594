/*
 * Zone update tags whose codes run from 0 to 15 in declaration order. The code is stored
 * explicitly, so HasCode exposes it and not ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AamEZoneUpdateTag implements HasCode {
    NAME(0),
    ENABLED(1),
    MUTED(2),
    SINK_STATS(3),
    PARENT_ZONE_ID(4),
    HAS_MULTICAST(5),
    PHYSICAL_ZONE_IDS(6),
    ZONES(7),
    DEVICES(8),
    ACCESSORIES(9),
    CONTENT_TYPES(10),
    MAX_OFFSET(11),
    MIN_OFFSET(12),

    DEFAULT_OFFSET(13),
    MUTE(14),
    MUTE_ENABLE(15);

    private final int code;

    AamEZoneUpdateTag(final int code) {
        this.code = code;
    }
}
