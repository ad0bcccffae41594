/*
 * Actions reported to websocket clients, with a translation from the event code of a database
 * notification.
 */
package com.dortedex.aam.admin.notification.base;

import com.dortedex.aam.admin.notification.SubscribeEvent;

/**
 * What happened to an object, as told to websocket clients.
 */
public enum WsActionType {
    ADDED,
    UPDATED,
    REMOVED;

    /**
     * Mask of the low byte of a database event code, which holds the operation: 1 insert, 2 update,
     * 4 delete. Bits from 256 up are flags of the event and do not change the operation.
     */
    private static final int OPERATION_MASK = 0xFF;

    /**
     * The action of a database event: insert gives ADDED, update UPDATED and delete REMOVED. Null
     * when the event has no code or its code is none of them.
     */
    public static WsActionType getEnumAction(SubscribeEvent event) {
        if (event.getE() == null) {
            return null;
        }
        // Only the low byte decides the action: 257 & 0xFF is 1, giving ADDED, while a code of 3
        // matches no case and gives null.
        return switch (event.getE() & OPERATION_MASK) {
            case 1 -> ADDED;
            case 2 -> UPDATED;
            case 4 -> REMOVED;
            default -> null;
        };
    }
}
