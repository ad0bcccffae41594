/*
 * Lists the server's error codes, each holding only a message template. Lombok makes the
 * constructor that takes the message and getMessage that returns it, so a new code needs only a
 * name and a template.
 */
package cz.nn.admin.exceptions;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the server's own faults: inconsistent stored data, unreadable input and
 * certificate store failures. Each "{}" of a message takes the next argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum ServerExceptionCodes implements ExceptionCodes {

    UNKNOWN_EXCEPTION("Unknown server error"),
    AAM_PROP_IS_NOT_ZONE("The property record does not belong to a zone"),
    /**
     * One placeholder for the codec: argument 7 gives "Codec 7 does not exist".
     */
    CODEC_DOES_NOT_EXIST("Codec {} does not exist"),
    DAY_CODE_NOT_FOUND("Day code {} not found"),
    FILE_READ_UNABLE("Unable to read file {}"),
    FLAG_UNKNOWN("Unknown flags {}"),
    MSGBT_LL_TCPSRV_NOT_INIT("The speaker TCP server is not initialized"),
    MULTIPLE_DEVICES_SAME_MAC("More devices have the MAC address {}"),
    MULTIPLE_DEVICES_SAME_UUID("More devices have the UUID {}"),
    MULTIPLE_GLOBAL_SITE_API_ACCOUNTS("More than one site API account exists"),
    MULTIPLE_GLOBAL_SPEAKER_ACCOUNTS("More than one speaker account exists"),
    MULTIPLE_PRIMARY_SITES("More than one primary site exists"),
    /**
     * The placeholder takes the count found: with 3 the message reads "3 private device leaders
     * exist, one expected".
     */
    MULTIPLE_PRIVATE_DEVICE_LEADERS("{} private device leaders exist, one expected"),
    NO_COLOUR_MAP("Scheduler {} has no colour map"),
    NO_GLOBAL_SPEAKER_ACCOUNT("No speaker account exists"),
    NO_PRIVATE_DEVICE_LEADER("No private device leader exists"),
    ONE_RECORD_AAM_GLOBAL_PROP("{} global property records exist, one expected"),
    PORT_UNABLE_TO_PARSE("Unable to read the port of {}"),
    /**
     * Two placeholders, filled in order, the minimum first and then the maximum: arguments 3600
     * and 60 read "Minimal registration expiry 3600 is greater than maximal 60".
     */
    REGISTRAR_EXPIRE_INVALID("Minimal registration expiry {} is greater than maximal {}"),
    SINK_NOT_PRESENT("No audio sink exists"),
    STREAM_NOT_PRESENT("No stream exists"),
    TWO_RECORDS_MSGBT("{} message channel records exist, one expected"),
    CERTIFICATE_NOT_FOUND("Certificate {} not found"),
    /**
     * The placeholder takes the number of seconds waited for the engine's result.
     */
    CERTIFICATE_NOT_PROCESSED("The certificate was not processed in {} seconds"),
    CERTIFICATE_CORRUPTED("The certificate is corrupted or the password is wrong"),
    CERTIFICATE_UNKNOWN_TYPE("The file holds no certificate"),
    CERTIFICATE_UNKNOWN_FORMAT("Unknown certificate file format"),
    CERTIFICATE_DUPLICATE("The certificate is already stored"),
    CERTIFICATE_NO_PRIVATE_KEY("Certificate {} has no private key"),
    CERTIFICATE_KEY_MISMATCH("The private key of certificate {} does not match it");

    /**
     * Template text with "{}" placeholders; nothing here fills them in.
     */
    private final String message;
}
