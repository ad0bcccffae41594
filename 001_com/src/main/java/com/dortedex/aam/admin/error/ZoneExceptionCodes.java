/*
 * Lombok generates the constructor and the getter for the final message field. Messages take zero,
 * one or two arguments in the order of the text.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of zones. Each "{}" of a message takes the next argument given with the code.
 */
@Getter
@RequiredArgsConstructor
public enum ZoneExceptionCodes implements ExceptionCodes {
    /**
     * Takes no argument. The limit 10 is written into the text, so a different limit needs this
     * message changed as well.
     */
    AXIS_AAM_MAX_ZONES_LEVELS("Zones may be nested at most 10 levels deep"),
    AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND("Properties of zone {} not found"),
    AXIS_AAM_SINK_IN_CALL("Sink {} is in a call"),
    AXIS_AAM_SITE_OR_ZONE_NOT_FOUND("No site or zone has property {}"),
    AXIS_AAM_TRANSFORM_ZONE_AND_SITE("Exactly one of zone and site must be given"),
    AXIS_AAM_VOLUME_LIMIT_OUT_OF_RANGE("Volume limits out of range: {}"),
    /**
     * One argument, the number of volumes found.
     */
    AXIS_AAM_VOLUME_LIST_OVERSIZE("{} volumes found, at most one expected"),
    AXIS_AAM_VOLUME_OFFSET_OUT_OF_RANGE("Volume offsets out of range: {}"),
    AXIS_AAM_ZONE_NOT_EXISTS("Zone with ID={} does not exist"),
    AXIS_AAM_ZONE_SOURCE_NOT_EXISTS("Zone source with ID={} does not exist"),
    AXIS_AAM_ZONE_SOURCE_NOT_FOUND_IN_ZONE("Zone source with ID={} not found in zone {}"),
    /**
     * Two arguments in this order: the zone type word, then the ID. T and 5 give "T zone with ID=5
     * does not exist".
     */
    AXIS_AAM_ZONE_WITH_TYPE_NOT_EXISTS("{} zone with ID={} does not exist");

    private final String message;
}
