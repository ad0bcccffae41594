/*
 * Each message takes one argument: the supported codecs, or the rejected configuration. Lombok
 * generates the constructor and the getter.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes of the operational API codecs. Each "{}" of a message takes the next argument given
 * with the code.
 */
@Getter
@RequiredArgsConstructor
public enum OperationalAPIExceptionCodes implements ExceptionCodes {
    UNSUPPORTED_CODEC("Unsupported codec, supported: {}"),
    UNSUPPORTED_CODEC_CONFIGURATION("Unsupported codec configuration: {}");

    private final String message;
}
