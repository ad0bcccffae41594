/*
 * Scheduler job types with sparse hex codes. The four AAM constants share the high bits 0x000F0000
 * and differ only in the low digit, 0 to 3.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

@Getter
public enum DbitfESchedulerType implements HasCode {

    TIME_COND(0x00000000),
    RESET_UMTS(0x00000001),
    RESET_PBX(0x00000002),

    EXPORT_PROV(0x00080000),

    AAM_PROP(0x000F0000),
    AAM_PROP_SOURCE(0x000F0001),
    AAM_PROP_SET(0x000F0002),
    AAM_TMPL_SET(0x000F0003);

    private final int code;

    DbitfESchedulerType(final int code) {
        this.code = code;
    }
}
