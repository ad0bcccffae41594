package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NetspkEAamStreamType implements HasCode {


	/**
	 * UNKNOWN is -1, not 0, because code 0 belongs to RAW.
	 */
	UNKNOWN(-1),
	RAW(0),
	MCAST(1), //generic multicast stream
	UCAST(2), //generic unicast stream
	ENDPOINT(3), //audio endpoint
	RTP(4), //session rtp
	WEB(5),
	;

    @Getter
    private final int code;

    NetspkEAamStreamType(int code) {
        this.code = code;
    }
}
