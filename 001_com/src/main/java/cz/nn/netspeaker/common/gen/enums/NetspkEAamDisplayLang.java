/*
 * Five constants with codes 0 to 4 in declaration order; each code is distinct, so a code picks
 * out one constant.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetspkEAamDisplayLang implements HasCode {
    ENGLISH(0),
    DEUTSCH(1),
    ESPANOL(2),
    FRANCAIS(3),
    ITALIANO(4);

    private final int code;
}
