/*
 * Maps each DNS service kind, from HTTP at 0 to AAM_PRO at 7, to a consecutive int code exposed
 * through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum NetEDnsService implements HasCode {
    HTTP(0),
    HTTPS(1),
    SIPU(2),
    SIPT(3),
    SIPS(4),
    VAPIX_HTTP(5),
    VAPIX_HTTPS(6),
    AAM_PRO(7)
    ;

    private final int code;
}
