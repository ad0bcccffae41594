/*
 * Maps MEDIA result ids 1 to 44 onto constants in declaration order, without gaps. valueOf relies
 * on AamResultStatus.decode, so each call scans up to 44 constants in order and returns an
 * interface type, because OK and the general UNKNOWN are not constants of this enum.
 */
package com.dortedex.aam.admin.enums;

/**
 * Statuses of the MEDIA result type; names and codes follow MediaEResult. The code 0 is no error and
 * decodes to {@link AamGeneralResultStatus#OK}, so it has no constant here.
 */
public enum AamMediaResultStatus implements AamResultStatus {
    /**
     * Only code 0 decodes to OK. A result id of 1 or 2 comes back as PLAYING or BUFFERING, and
     * neither equals AamGeneralResultStatus.OK, so a test against OK treats them as not OK.
     */
    PLAYING(1),
    BUFFERING(2),
    UNSUPPORTED_CODING(3),
    UNSUPPORTED_CHANNEL_LAYOUT(4),
    UNSUPPORTED_SAMPLE_RATE(5),
    UNSUPPORTED_SAMPLE_FORMAT(6),
    UNSUPPORTED_PROTOCOL(7),
    UNSUPPORTED_FRAME_SIZE(8),
    UNSUPPORTED_CLOCK_SOURCE(9),
    UNSUPPORTED_CLOCK_MODE(10),
    UNSUPPORTED_ENCRYPTION(11),
    INVALID_KEY(12),
    FILE_DOES_NOT_EXIST(13),
    PLAYLIST_PARSE_ERROR(14),
    LONGTERM_STREAM_GLITCH(15),
    ADJUST_OVERRUN(16),
    TRANSPORT_FAILED(17),
    UNRESOLVED_URL(18),
    DECODER_ALLOC_ERROR(19),
    KEEP_ALIVE_ERROR(20),
    TIME_SHIFT_ERROR(21),
    UNEXPECTED_PLAYLIST_END(22),
    INVALID_STREAM_PAYLOAD_TYPE(23),
    INVALID_STREAM_ADDR(24),
    STREAM_ADDR_EXHAUSTED(25),
    HTTP_MISSING_HEADER_FIELD(26),
    HTTP_INVALID_CONTENT_TYPE(27),
    HTTP_PARSE_ERROR(28),
    HTTP_NO_OTHER_PLAYLIST(29),
    HTTP_INVALID_URL(30),
    WAVE_DATA_ERROR(31),
    WAVE_HEADER_ERROR(32),
    WAVE_CHUNK_ERROR(33),
    WAVE_FMT_ERROR(34),
    WAVE_FMT_MISSING(35),
    WAVE_FMT_UNSUPPORTED(36),
    WAVE_DATA_MISSING(37),
    WEBM_INVALID_EMBL_HEADER(38),
    WEBM_INVALID_EMBL_ID_SIZE(39),
    WEBM_INVALID_EMBL_ID(40),
    WEBM_INVALID_EMBL_DATA_SIZE(41),
    WEBM_UNKNOWN_EMBL_DATA_SIZE(42),
    WEBM_OVERFLOW_EMBL_DATA_SIZE(43),
    WEBM_INVALID_DESCENT_LEVEL(44);

    /**
     * The value that decode compares against the result id; it must stay unique within the enum
     * because the first match wins.
     */
    private final int code;

    AamMediaResultStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Decodes a result id of the MEDIA type. 0 gives {@link AamGeneralResultStatus#OK}; null or an
     * id with no constant gives {@link AamGeneralResultStatus#UNKNOWN}.
     */
    public static AamResultStatus valueOf(Integer resultId) {
        // valueOf(25) gives STREAM_ADDR_EXHAUSTED; valueOf(45) or valueOf(-1) gives
        // AamGeneralResultStatus.UNKNOWN.
        return AamResultStatus.decode(values(), resultId);
    }
}
