/*
 * Short source entry whose fields are all boxed or references, so any of them can be null in the
 * JSON.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A source offered for a function key; the category is null for a source without one.
 */
@Getter
@Setter
@NoArgsConstructor
public class SourceShortJson {
    private Integer id;
    private String name;
    private NetspkEAamSourceType type;
    private NetspkEAamSourceCategory category;
    /**
     * Boxed, so null stays distinct from false.
     */
    private Boolean enabled;
}
