/*
 * Kinds of change in a library folder that the listener queues; the _DIR kinds are folders, the
 * others files.
 */
package com.dortedex.aam.admin.listener;

/**
 * A change in a library folder on disk: a file or a directory created, modified, deleted or
 * renamed.
 */
public enum FSEventType {
    CREATE,
    CREATE_DIR,
    MODIFY,
    DELETE,
    DELETE_DIR,
    RENAME,
    RENAME_DIR
}
