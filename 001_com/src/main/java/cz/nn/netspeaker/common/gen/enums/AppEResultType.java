/*
 * Result-type categories with hexadecimal codes. GENERAL through CP_CAUSE are 0 to 8, while AAM is
 * 0x000F0000, which is 983040.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum AppEResultType implements HasCode {
    GENERAL(0x00000000),
    ERRNO(0x00000001),
    WINERR(0x00000002),
    HRESULT(0x00000003),
    CDRI(0x00000004),
    NET(0x00000005),
    MEDIA(0x00000006),
    FS(0x00000007),
    CP_CAUSE(0x00000008),
    AAM(0x000F0000);

    private final int code;

    AppEResultType(final int code) {
        this.code = code;
    }
}
