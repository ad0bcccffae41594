/*
 * Builds three RestTemplate beans from the same builder, with a 10 s connect timeout and a 30 s
 * read timeout. restTemplate is primary, so an injection point without a qualifier gets it; the
 * other two are chosen by bean name. Only revokeRestTemplate changes its converter list after
 * building.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.config.oauth2.CustomFormHttpMessageConverter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP clients of the server, for the IAM calls: restTemplate for every call without its own
 * client, revokeRestTemplate for token revocation and introspectRestTemplate for token
 * introspection (CustomOpaqueTokenIntrospector adds its client credentials and form converter to
 * it).
 */
@Configuration
public class RestTemplateConfig {

    /**
     * Both timeouts pass through build to all three clients, so changing them changes every
     * template.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(30);

    @Primary
    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return build(builder);
    }

    /**
     * Revocation posts the form it was sent, a map of objects, so the url-encoded form converter
     * comes first.
     */
    @Bean
    public RestTemplate revokeRestTemplate(RestTemplateBuilder builder) {
        RestTemplate restTemplate = build(builder);
        List<HttpMessageConverter<?>> converters = new ArrayList<>(restTemplate.getMessageConverters());
        // addFirst puts the form converter ahead of the defaults, so it is asked first when a
        // MultiValueMap body is written.
        converters.addFirst(new CustomFormHttpMessageConverter());
        // setMessageConverters replaces the whole list, which is why the defaults are copied into
        // the new list first.
        restTemplate.setMessageConverters(converters);
        return restTemplate;
    }

    @Bean
    public RestTemplate introspectRestTemplate(RestTemplateBuilder builder) {
        return build(builder);
    }

    /**
     * Each call returns a separate RestTemplate, so changing one bean's converters leaves the
     * others as built.
     */
    private RestTemplate build(RestTemplateBuilder builder) {
        return builder.connectTimeout(CONNECT_TIMEOUT).readTimeout(READ_TIMEOUT).build();
    }
}
