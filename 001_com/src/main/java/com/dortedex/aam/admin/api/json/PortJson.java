/*
 * Wraps a single port number, so the answer is a JSON object with one port field.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A port suggested as free.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PortJson {

    @Schema(example = "5060", description = "Port")
    private Integer port;
}
