/*
 * Three constants with codes 0 to 2 in declaration order, matching each constant's ordinal().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamPgAnnAction implements HasCode {
    PAUSE(0),
    PLAY_TONE(1),
    PLAY_FILE(2);

    private final int code;
}
