/*
 * reportException writes the constant name into the error, so renaming a constant changes its
 * output.
 */
package com.dortedex.aam.admin.error;

/**
 * Why a request parameter was rejected; sent as the message of the parameter error that
 * {@link AppErrorUtil#reportException} adds.
 */
public enum AppReasonType {
    INVALID_LICENCE,
    MAX_ZONES_LEVELS_REACHED
}
