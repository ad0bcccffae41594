/*
 * Lombok generates the constructor and the getter for the final message field. Messages take zero,
 * one or two arguments in the order of the text.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of sources. Each "{}" of a message takes the next argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum SourceExceptionCodes implements ExceptionCodes {
    /**
     * Two arguments: the item first, then the source.
     */
    AXIS_AAM_ITEM_NOT_PART_OF_SOURCE("Item {} is not part of source {}"),
    AXIS_AAM_LIBRARY_ITEM_NOT_FOUND("Library item with ID={} not found"),
    AXIS_AAM_MANY_PROP_SOURCES("Source {} has more than one property source"),
    AXIS_AAM_PARENT_SOURCE_NOT_RTP("The parent source is not an RTP source"),
    AXIS_AAM_PRIORITIES_RENUMBERED("The priorities are being renumbered, try again later"),
    /**
     * Two arguments: the payload type first, then the source.
     */
    AXIS_AAM_RTP_PAYLOAD_NOT_BELONGS_TO_SOURCE("RTP payload type {} does not belong to source {}"),
    /**
     * Two arguments: the property first, then the source. OperateExceptionCodes has a constant
     * with the same name that takes one argument.
     */
    AXIS_AAM_SESSION_NOT_FOUND("Session of property {} and source {} not found"),
    AXIS_AAM_SOURCE_NOT_FOUND("Source with ID={} not found"),
    AXIS_AAM_SOURCE_NOT_PLAYLIST("Source {} is not a playlist"),
    AXIS_AAM_WEB_SOURCE_NOT_FOUND("Web source with ID={} not found");

    private final String message;
}
