/*
 * Messages take zero, one or two arguments, and the order of the arguments must follow the message
 * text. Lombok generates the constructor and the getter for the final message field.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of audio libraries and their files. Each "{}" of a message takes the next argument
 * given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum LibraryExceptionCodes implements ExceptionCodes {
    /**
     * Two arguments: the path first, then the library.
     */
    AXIS_AAM_ACCESS_FORBIDDEN("Access to path {} of library {} is forbidden"),
    AXIS_AAM_BAD_URL("Bad URL for library {}"),
    AXIS_AAM_COULD_NOT_PROCESS("Could not process {}"),
    /**
     * Two arguments: the item being processed, then the status.
     */
    AXIS_AAM_COULD_NOT_PROCESS_WITH_STATUS("Could not process {}, status {}"),
    AXIS_AAM_COULD_NOT_STORE("Could not store file {}"),
    AXIS_AAM_COULD_NOT_STORE_WITH_REASON("Could not store file {}: {}"),
    AXIS_AAM_DIR_TRAVERSAL("Path {} leaves the library"),
    AXIS_AAM_FILE_NOTFOUND("File {} not found"),
    AXIS_AAM_FILE_NOT_FOUND_ID("File with ID={} not found"),
    AXIS_AAM_FOUND_MORE_ITEMS("More library items found for {}"),
    AXIS_AAM_INVALID_DIRECTORY_NAME("Invalid directory name"),
    AXIS_AAM_INVALID_PATH_SEQUENCE("Path {} contains an invalid sequence"),
    /**
     * Two arguments: the folder first, then the library.
     */
    AXIS_AAM_NOTFOUND_LIBRARYFOLDER("Folder {} not found in library {}"),
    AXIS_AAM_PATH_LENGTH_EXCEEDS("The path is too long"),
    AXIS_AAM_PATH_NOT_DIR("Path {} is not a directory"),
    AXIS_AAM_PLAYLIST_NOT_FOUND_ID("Playlist with ID={} not found"),
    /**
     * One argument, the rejected depth. The bounds 1 and 10 are written into the text, so changing
     * the allowed range means editing this message too.
     */
    AXIS_AAM_SEARCH_DEPTH("Search depth must be between 1 and 10, not {}"),
    /**
     * Two arguments: the file, then the supported formats.
     */
    AXIS_AAM_UNSUPPORTED_FORMAT("File {} has an unsupported format, supported: {}"),
    AXIS_AAM_URL_NOT_FOUND_IN_LIBRARY("URL item with ID={} not found in library {}");

    private final String message;
}
