package cz.nn.netspeaker.common.gen.enums;

import cz.nn.common.persistence.enums.HasCode;

import lombok.Getter;

//Main device status
public enum NetspkEAamStatus implements HasCode {

    UNMANAGED(0),
    OFFLINE(1), //has no working channel to reach the device
    NO_LICENCE(2), //cannot accept device due to lack of free license slots
    FACTORY_DEFAULTS(3), //device works, but needs to be configured first
    UNAUTHORIZED(4), //device didn't accept our password
    UNSUPPORTED_HOST_FW(5), //the scs on the host is either an unsupported version or cannot be put in management mode
    UNSUPPORTED_TRANSPORT(6), //unsupported internal channel technology, or initial handshake failure
    UNSUPPORTED_DEV_TYPE(7), //device is not recognized properly or it is not supported
    
    /**
     * SYNCHRONIZED and STREAMING sit at 0x20 and 0x21, apart from codes 0 to 7. Codes 8 to 0x1F
     * are unused.
     */
    SYNCHRONIZED(0x20), //device is operating under our full control
    STREAMING(0x21), 
    ;

    /**
     * lombok generates getCode() from this field.
     */
    @Getter
    private final int code;

    NetspkEAamStatus(int code) {
        this.code = code;
    }

}
