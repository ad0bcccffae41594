/*
 * Carries the application's version string together with Git branch, commit and build time, all as
 * plain strings, in a JSON object that extends DirtyFieldJson. Lombok generates the accessors. The
 * nested Fields class holds each property name as a string constant whose value matches the field
 * it names.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VersionJson extends DirtyFieldJson {
    /**
     * Version of application gained during build
     */
    @Schema(description = "Version of application detected during build")
    private String   appVersion;
    /**
     * Unlike the neighbouring fields, these two have no Schema description, so the generated API
     * documentation lists them without descriptive text.
     */
    private String   appVersionDbC;
    private String   appVersionDbJava;
    /**
     * Git branch with versioned resources.
     */
    @Schema(description = "Branch from which the build is made")
    private String   gitBranch;
    /**
     * Git commit version.
     */
    @Schema(description = "Commit from which the build is made")
    private String   gitCommitId;
    /**
     * Time of build.
     */
    @Schema(description = "Build time")
    private String   gitBuildTime;

    /**
     * Each constant's value is exactly its field's name, so renaming a field without updating its
     * constant leaves a constant that names no property.
     */
    public static final class Fields {
        public static final String appVersion          = "appVersion";
        public static final String appVersionDbC       = "appVersionDbC";
        public static final String appVersionDbJava    = "appVersionDbJava";
        public static final String gitBranch           = "gitBranch";
        public static final String gitCommitId         = "gitCommitId";
        public static final String gitBuildTime        = "gitBuildTime";
    }
}
