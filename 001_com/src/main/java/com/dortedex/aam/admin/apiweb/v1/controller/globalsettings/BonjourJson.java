/*
 * Three independent settings held as boxed or reference types, so each can be absent from a
 * request. Jackson fills the object through the no-args constructor and setters.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import cz.nn.netspeaker.common.gen.enums.NetEDnsService;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Bonjour (DNS service discovery) advertisement of the server. A null field leaves the stored
 * value unchanged.
 */
@Getter
@Setter
@NoArgsConstructor
public class BonjourJson {

    @Schema(example = "true", description = "TRUE if bonjour advertisement is enabled")
    private Boolean bonjourEnabled;

    /**
     * NetEDnsService values are matched by constant name; a null list and an empty list stay
     * distinct.
     */
    @Schema(description = "Services that are advertised")
    private List<NetEDnsService> serviceAdv;

    @Schema(example = "AAM Server", description = "Instance name under which the server is advertised")
    private String instanceName;
}
