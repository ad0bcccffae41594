/*
 * Mutable id and name pair that Jackson builds with the no-args constructor and setters; both
 * fields are boxed, so either may be null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.addrtype;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node (server instance) named by id and name.
 */
@Getter
@Setter
@NoArgsConstructor
public class NodeInstanceJson {

    @Schema(description = "ID of node")
    private Integer id;

    @Schema(example = "AAM Server", description = "Name of node")
    private String name;
}
