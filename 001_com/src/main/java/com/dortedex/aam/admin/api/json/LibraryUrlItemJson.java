/*
 * Pairs a library item id with a URL created for it; JsonInclude NON_NULL drops either field from
 * the serialized output while it is null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@FieldNameConstants
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LibraryUrlItemJson extends DirtyFieldJson {

    @Schema(description = "ID of the item in the library")
    Integer libItemId;

    @Schema(description = "Created URL")
    String url;

}
