/*
 * Plain bean for one contact person. Jackson creates it through the no-args constructor and fills
 * it with the Lombok setters.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamContactType;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One contact person. Only name, phone number and email are read on update; id and type are
 * read only.
 */
@NoArgsConstructor
@Getter
@Setter
public class ContactData {

    /**
     * READ_ONLY shapes only the OpenAPI description. Jackson still fills an id that a client
     * sends, and the same holds for type.
     */
    @Schema(example = "1", description = "ID of contact", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer id;

    @Schema(example = "SYSTEM", description = "Type of contact", accessMode = Schema.AccessMode.READ_ONLY)
    private NetspkEAamContactType type;

    @Schema(example = "Jan Novak", description = "Name of contact person")
    private String name;

    @Schema(example = "+420 123 456 789", description = "Phone number of contact person")
    private String phoneNumber;

    @Schema(example = "jan.novak@example.com", description = "Email of contact person")
    private String email;
}
