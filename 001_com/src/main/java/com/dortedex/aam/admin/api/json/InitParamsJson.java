/*
 * Setup counts of devices, sources and zones, with dirty-field tracking.
 */
package com.dortedex.aam.admin.api.json;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class InitParamsJson extends DirtyFieldJson {
    /**
     * Primitive ints default to 0 and can never be null.
     */
    private int devCount;
    private int sourceCount;
    private int zoneCount;
}
