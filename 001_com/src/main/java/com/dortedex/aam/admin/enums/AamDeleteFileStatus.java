/*
 * The constants carry no code, so their identity, name and declaration order are all they hold.
 */
package com.dortedex.aam.admin.enums;

/**
 * Outcome of deleting one library file or directory. No status (null) means the item was not
 * checked or deleted yet.
 */
public enum AamDeleteFileStatus {
    DELETED,
    BLOCKED,
    USED_IN_PLAYLIST,
    ACCESS_DENIED,
    UNSUPPORTED
}
