/*
 * Registers Jackson's JSR-353 module as a bean, so the application's ObjectMapper can read and
 * write JSON-P values such as JsonStructure.
 */
package com.dortedex.aam.admin.config;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Teaches the application's ObjectMapper the JSON-P types: request bodies of
 * application/merge-patch+json and application/json-patch+json bind to JsonMergePatch and
 * JsonPatch, and the services convert their JSON objects to and from JsonStructure to apply them.
 */
@Configuration
public class JsonPatchConfig {

    /**
     * Spring Boot adds every Module bean to the ObjectMapper it builds, so this bean alone enables
     * the JSON-P types.
     */
    @Bean
    public Module jsonPatchModule() {
        return new JSR353Module();
    }
}
