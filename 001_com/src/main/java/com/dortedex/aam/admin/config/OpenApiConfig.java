/*
 * Defines the springdoc OpenAPI documents. Class annotations give the default title, the 1.1
 * description, local server URLs and an OAuth2 password-flow scheme. Beans split the docs into
 * three groups: operational API 1.0 and 1.1, both including /api/serverInfo, and a web API group
 * that depends on a build property. A global bearer HTTP security scheme is added as well. The 1.0
 * group replaces the annotation info with its own through a customizer.
 */
package com.dortedex.aam.admin.config;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.OAuthFlow;
import io.swagger.v3.oas.annotations.security.OAuthFlows;
import io.swagger.v3.oas.annotations.security.SecurityScheme;
import io.swagger.v3.oas.annotations.servers.Server;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.security.SecurityRequirement;

import lombok.extern.slf4j.Slf4j;

import org.springdoc.core.customizers.OpenApiCustomizer;
import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * This info is what every group shows unless a customizer replaces it, as the 1.0 group's does.
 */
@OpenAPIDefinition(info = @Info(
        title = "AXIS Audio Manager Pro API",
        version = "v1.1",
        description = """
                AXIS Audio Manager Pro is a software for managing larger more advanced audio
                sites. It offers central control, zone management, scheduling, system health
                monitoring, realtime configuration and much more. This API enables
                programmatic interaction with an existing AXIS Audio Manager Pro
                installation. Using the API it is for example possible to start playback of
                an audio file or silence whole or parts of the site. To use the API, you
                need to first enable it in the System settings>API access section in the
                AXIS Audio Manager Pro interface. Once enabled, clients can authenticate
                using the Digest Authentication method and the username and password
                specified in System settings.


                ### Changelog:
                    * 1.0 - First version
                    * 1.1 - Added listening sessions and volume controllers, websocket
                            to listen for events, and additional audio session types"""),
        servers = {
            @Server(url = "http://localhost:8992"),
            @Server(url = "http://localhost:8080"),
        })
@SecurityScheme(scheme = "custom", type = SecuritySchemeType.OAUTH2, in = SecuritySchemeIn.HEADER, name = "access_token",
        flows = @OAuthFlows(
                password = @OAuthFlow(tokenUrl = "/oauth/token", scopes = {})
        ))
@Configuration
@Slf4j
public class OpenApiConfig {

    // Stays null when Spring Boot has no build-info data; the web API group check below depends on
    // it.
    private final BuildProperties buildProperties;

    // @Nullable makes the constructor argument optional, so the config still loads without a
    // BuildProperties bean.
    public OpenApiConfig(@Nullable BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
    }


    @Bean
    public GroupedOpenApi apiV1() {
        // /api/serverInfo is listed in both operational groups, so it shows up under either
        // version.
        String[] paths = {"/api/v1.0/**", "/api/serverInfo"};
        return GroupedOpenApi.builder()
                .group("OpAPI v1.0")
                .displayName("Operational API Version 1.0")
                .addOpenApiCustomizer(new DescriptionCustomizerV10()) // replaces the info with the version 1.0 details
                .pathsToMatch(paths)
                .build();
    }

    @Bean
    public GroupedOpenApi apiV11() {
        // No customizer is set, so this group keeps the annotation info with version v1.1 and its
        // changelog.
        String[] paths = {"/api/v1.1/**", "/api/serverInfo"};
        return GroupedOpenApi.builder()
                .group("OpAPI v1.1")
                .displayName("Operational API Version 1.1")
                .pathsToMatch(paths)
                .build();
    }


    // Replaces the whole Info object each time the group's document is built. Title, version and
    // description are all set here so that no field from the 1.1 annotation remains.
    protected class DescriptionCustomizerV10 implements OpenApiCustomizer {
        @Override
        public void customise(final OpenAPI openApi) {
            final io.swagger.v3.oas.models.info.Info info = new io.swagger.v3.oas.models.info.Info();
            info.setDescription("""
                    AXIS Audio Manager Pro is a software for managing larger more advanced audio
                    sites. It offers central control, zone management, scheduling, system health
                    monitoring, realtime configuration and much more. This API enables
                    programmatic interaction with an existing AXIS Audio Manager Pro
                    installation. Using the API it is for example possible to start playback of
                    an audio file or silence whole or parts of the site. To use the API, you
                    need to first enable it in the System settings>API access section in the
                    AXIS Audio Manager Pro interface. Once enabled, clients can authenticate
                    using the Digest Authentication method and the username and password
                    specified in System settings.


                    ### Changelog:
                        * 1.0 - First version""");
            info.setTitle("AXIS Audio Manager Pro API");
            // Only the version string and the shorter changelog differ from the annotation values.
            info.setVersion("v1.0");
            openApi.setInfo(info);
        }
    }

    @Bean
    public GroupedOpenApi webApiV1() {
        // The group is built when there are no build properties, no "aampfreezeint" entry, or its
        // value is "test". Any other value, such as "1", makes the method return null instead of a
        // group.
        if (buildProperties == null || buildProperties.get("aampfreezeint") == null || buildProperties.get("aampfreezeint").equals("test")) {
            // Both the v1 and v1.1 web API paths go into the single "v1" group.
            String[] paths = {"/webapi/v1/**", "/webapi/v1.1/**"};
            return GroupedOpenApi.builder()
                    .group("v1")
                    .displayName("Web API")
                    .pathsToMatch(paths)
                    .build();
        } else {
            return null;
        }
    }


    @Bean
    public OpenAPI customOpenAPI() {
        // This key ties the global security requirement to the scheme registered under the same
        // name in components.
        final String securitySchemeName = "authorization_header_bearer";
        // A security item at the top level applies to every operation, so all documented endpoints
        // ask for a bearer token in the HTTP Authorization header.
        return new OpenAPI()
                .addSecurityItem(new SecurityRequirement()
                        .addList(securitySchemeName))
                .components(
                        new Components()
                                .addSecuritySchemes(securitySchemeName,
                                        new io.swagger.v3.oas.models.security.SecurityScheme()
                                                .name("Bearer token to access protected resources")
                                                .type(io.swagger.v3.oas.models.security.SecurityScheme.Type.HTTP)
                                                .scheme("bearer")));
    }
}
