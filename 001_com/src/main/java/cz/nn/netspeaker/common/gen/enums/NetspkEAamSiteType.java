/*
 * Site editions, each pairing an int code with a lowercase encode string. PROFESSIONAL's encode
 * differs from its lowercased name, so name() can't stand in for getEncode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamSiteType implements HasCode {

    LITE(0, "lite"),
    PLUS(1, "plus"),
    PROFESSIONAL(2, "profesional"),
    CENTER(3, "center");

    @Getter
    private final int code;
    @Getter
    private final String encode;

    NetspkEAamSiteType(int code, String encode) {
        this.code = code;
        this.encode = encode;
    }
}
