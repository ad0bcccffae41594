/*
 * Zone subtypes written as hex codes: UNKNOWN at 0x00, then three paging variants at 0x01 to 0x03.
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamZoneSubtype implements HasCode {
    
	UNKNOWN(0x00),
	
	PAGING_ONEWAY(0x01),
	PAGING_TWOWAY(0x02),
	PAGING_FILE(0x03),
	
	;
	
    @Getter
    private final int code;

    NetspkEAamZoneSubtype(int code) {
        this.code = code;
    }
    
}
