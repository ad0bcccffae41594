/*
 * Three data-less constants matched by name; the third counts as neither plainly registered nor
 * unregistered.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

/**
 * Registration state of a SIP microphone at the SIP server: registered, not registered, or
 * registered with a user agent that is not supported.
 */
public enum RegisteredEnum {
    REGISTERED, UNREGISTERED, INCOMPATIBLE_USER_AGENT
}
