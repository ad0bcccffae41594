/*
 * Describes one input: its selected type and whether microphone power can be supplied. It does not
 * track dirty fields.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class InputJson {
    private NetspkEAamInputType name;
    /**
     * A Boolean wrapper, so it can be null when not set.
     */
    private Boolean micPowerAvailable;
}
