/*
 * Text source kinds. SENTENCE, with code 0, is the only constant and is exposed through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamTextSourceType implements HasCode {

    SENTENCE(0);

    @Getter
    private final int code;

    NetspkEAamTextSourceType(int code) {
        this.code = code;
    }

}
