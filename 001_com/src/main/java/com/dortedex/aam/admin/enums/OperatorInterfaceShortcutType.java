/*
 * Lists the shortcut kinds: one-way, two-way, or playing a file.
 */
package com.dortedex.aam.admin.enums;

public enum OperatorInterfaceShortcutType {
    ONE_WAY,
    TWO_WAY,
    PLAY_FILE
}
