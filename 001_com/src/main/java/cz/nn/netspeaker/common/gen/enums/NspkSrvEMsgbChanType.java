/*
 * Channel kinds: SPEAKER is coded 0 and ADMIN is coded 1, exposed through getCode().
 */
package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

public enum NspkSrvEMsgbChanType implements HasCode {

	SPEAKER(0),
	ADMIN(1);
	
	@Getter
	private final int code;

	NspkSrvEMsgbChanType(int code) {
		this.code = code;
	}
	
}
