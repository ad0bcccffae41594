/*
 * Profile of the signed-in user for the web client: identity fields, language, authorized tabs,
 * license status, roles and calendar settings. Everything except language is marked read-only in
 * the schema, so language is the one field shown as writable.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSCalendarJson;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.settings.license.TabL1Json;

import cz.nn.common.spring.web.security.json.RoleJson;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccountJson {

    @Schema(description = "User name", accessMode = Schema.AccessMode.READ_ONLY)
    private String username;

    @Schema(description = "Full name of the user", accessMode = Schema.AccessMode.READ_ONLY)
    private String fullName;

    @Schema(description = "Comment", accessMode = Schema.AccessMode.READ_ONLY)
    private String comment;

    /**
     * This is the only field here without READ_ONLY, so the schema shows it as writable.
     */
    @Schema(description = "ISO 631-1 language for current user")
    private String language;

    /**
     * Sets hold tabs and roles, so a duplicate collapses only as far as the equals of TabL1Json
     * and RoleJson allow.
     */
    @Schema(description = "List of web tabs on which the user has access rights.", accessMode = Schema.AccessMode.READ_ONLY)
    private Set<TabL1Json> authorizedTabs;

    private LicenseStatusJson licenseStatus;

    @ArraySchema(schema = @Schema(description = "Roles of the user", accessMode = Schema.AccessMode.READ_ONLY))
    private Set<RoleJson> roles;

    @Schema(description = "Calendar settings of the user.", accessMode = Schema.AccessMode.READ_ONLY)
    private GSCalendarJson calendar;
}
