/*
 * Streaming modes a web source can use: one-way or two-way audio.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.opinterface;

public enum OpInterfaceTypesEnum {
    ONEWAY,
    TWOWAY
}
