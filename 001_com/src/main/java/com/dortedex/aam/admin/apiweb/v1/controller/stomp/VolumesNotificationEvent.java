/*
 * Bean for a volume change notice holding either site volumes or zone volumes. NON_NULL inclusion
 * drops whichever field is null from the JSON instead of writing it as null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

/**
 * Changed volumes: of the site or of one zone; the other field is left out.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VolumesNotificationEvent {

    @Schema(description = "Volumes of the site")
    private SiteVolumesJson siteVolumes;

    @Schema(description = "Volumes of a zone")
    private ZoneVolumesJson zoneVolumes;
}
