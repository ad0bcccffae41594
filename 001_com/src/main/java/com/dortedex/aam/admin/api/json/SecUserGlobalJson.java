/*
 * Holds the single global password a device signs in with, as a JSON body built on DirtyFieldJson.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SecUserGlobalJson extends DirtyFieldJson {
    @Schema(description = "Global password name by which a device signs in")
    private String password;
}
