package com.dortedex.aam.admin.api.json.visualprofile;

/**
 * Enum for display availability triggers
 */
public enum EdisplayAvailability {

    /**
     * Display is turned on when a presence is detected
     */
    PRESENCE_DETECTED,

    /**
     * Display is always on
     */
    ALWAYS_ON,

    /**
     * Display is off
     */
    OFF

}
