package com.dortedex.aam.admin.util;

/**
 * Keys of the in-process locks handed out by {@link Locker}.
 */
public enum LockType {
    /**
     * Serialises changes of the zone tree.
     */
    ZONE
}
