/*
 * A three-valued flag with codes -1, 0 and 1, so each code is its ordinal() minus one.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDefaultBool implements HasCode {
    DEFAULT(-1),
    FALSE(0),
    TRUE(1);

    private final int code;
}
