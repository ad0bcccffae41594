/*
 * Single boxed flag, so it serializes as null rather than false until set. No constructor is
 * declared, so Java's default one serves Jackson.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.event;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether the scheduler has an exception (a changed or removed event) in the period asked about.
 */
@Getter
@Setter
public class HasExceptionJson {

    @Schema(example = "false", description = "TRUE if there is an exception")
    private Boolean hasException;
}
