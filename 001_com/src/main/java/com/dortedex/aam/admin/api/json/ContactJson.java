/*
 * Admin API payload with two contact entries, one for content questions and one for the audio
 * system, each a ContactData, with Lombok accessors, a no-argument constructor and field-name
 * constants.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@NoArgsConstructor
@FieldNameConstants
@Getter
@Setter
public class ContactJson
    extends DirtyFieldJson {
    @Schema(description = "The person to contact regarding content", contains = ContactData.class)
    private ContactData content;
    @Schema(description = "The person to contact regarding the audio system", contains = ContactData.class)
    private ContactData system;
}
