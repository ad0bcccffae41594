/*
 * One-string response holder; no constructor is declared, so the implicit default one lets Jackson
 * create it.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Computer id of the server, as licences for it name it.
 */
@Getter
@Setter
public class ComputerIdJson {

    @Schema(description = "Computer id")
    private String computerId;
}
