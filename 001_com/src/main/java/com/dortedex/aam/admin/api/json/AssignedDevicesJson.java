/*
 * Request body that lists devices by MAC address.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.MACAddress;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class AssignedDevicesJson extends DirtyFieldJson {

    @Schema(example = "[ \"00:0a:95:9d:68:31\", \"00:0a:95:9d:68:32\", \"00:0a:95:9d:68:33\" ]", description = "MAC addresses of the devices")
    private List<@MACAddress String> macs;
}
