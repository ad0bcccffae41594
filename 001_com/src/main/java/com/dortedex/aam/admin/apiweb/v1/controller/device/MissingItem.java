/*
 * Plain enum matched by constant name; it carries no code or other data.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

/**
 * Device list filter: devices that lack an IP address, or whose sinks receive no stream.
 */
public enum MissingItem {
    IP_ADDRESS, STREAM
}
