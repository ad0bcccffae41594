/*
 * Maps FS result ids 1 to 24, without gaps, onto constants. valueOf hands them to
 * AamResultStatus.decode, which returns the first constant whose code matches; the enum keeps no
 * lookup table of its own.
 */
package com.dortedex.aam.admin.enums;

/**
 * Statuses of the FS result type; names and codes follow FsEResult. The code 0 is no error and
 * decodes to {@link AamGeneralResultStatus#OK}, so it has no constant here.
 */
public enum AamFsResultStatus implements AamResultStatus {
    PENDING(1),
    /**
     * decode with id 2 returns this UNKNOWN. It is a different object from the
     * AamGeneralResultStatus.UNKNOWN given for null or unmatched ids, although both share the
     * name. Read back by name through AamResultStatusDeserializer, it becomes the general one.
     */
    UNKNOWN(2),
    CANCEL(3),
    OVERFLOW(4),
    NO_RESOURCES(5),
    ALREADY_EXISTS(6),
    ACCESS_DENIED(7),
    SHARING_VIOLATION(8),
    IO_ERROR(9),
    INVALID_POINTER(10),
    DIR_NOT_EMPTY(11),
    INVALID_PATH(12),
    PATH_NOT_FOUND(13),
    STORAGE_FULL(14),
    STORAGE_CLOSED(15),
    STORAGE_UNSUPPORTED_OP(16),
    STORAGE_UNAVAILABLE(17),
    STORAGE_NOT_FOUND(18),
    STORAGE_MOUNT_ERROR(19),
    STORAGE_INVALID_FORMAT(20),
    STORAGE_UNRECOVERABLE_ERROR(21),
    STORAGE_MEDIUM_DEVICE_ERROR(22),
    STORAGE_MEDIUM_BAD_UNIT(23),
    STORAGE_MEDIUM_PARTITION_NOT_FOUND(24);

    private final int code;

    AamFsResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Decodes a result id of the FS type. 0 gives {@link AamGeneralResultStatus#OK}; null or an
     * id with no constant gives {@link AamGeneralResultStatus#UNKNOWN}.
     */
    public static AamResultStatus valueOf(Integer resultId) {
        // valueOf(14) gives STORAGE_FULL; valueOf(25) gives AamGeneralResultStatus.UNKNOWN.
        return AamResultStatus.decode(values(), resultId);
    }
}
