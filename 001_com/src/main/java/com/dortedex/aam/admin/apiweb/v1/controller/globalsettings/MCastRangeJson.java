/*
 * Both ends are plain strings, so address syntax, the multicast block and whether start comes
 * before end are all left to the code that uses the range.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Range of multicast addresses, from start to end inclusive; a single address has start equal to
 * end.
 */
@Getter
@Setter
@NoArgsConstructor
public class MCastRangeJson {

    @Schema(example = "239.0.0.1", description = "First multicast address")
    private String startIPAddress;

    @Schema(example = "239.0.0.255", description = "Last multicast address")
    private String endIPAddress;
}
