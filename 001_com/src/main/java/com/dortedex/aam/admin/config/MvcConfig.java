/*
 * Sets up Spring MVC for the admin web app. It sets CORS for every path from comma-separated
 * properties and registers two interceptors: one adds security headers after a handler runs, the
 * other rejects requests whose Referer contains "/api/". It makes JSON the default content type,
 * forwards single-page-app routes to index.html, and adds a form message converter. splitValues
 * turns each property string into a trimmed array. main prints the results of some sample pattern
 * matches.
 */
package com.dortedex.aam.admin.config;

import com.dortedex.aam.admin.config.oauth2.CustomFormHttpMessageConverter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.PathContainer;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

@Configuration
public class MvcConfig implements WebMvcConfigurer {

  /**
   * These properties have no default, so each must be defined, even if empty. Values are
   * comma-separated.
   */
  @Value("${cors.allowedOrigins}")
  private String corsAllowedOrigins;
  @Value("${cors.allowedOriginPatterns}")
  private String corsAllowedOriginPatterns;
  @Value("${cors.allowedHeaders}")
  private String corsAllowedHeaders;

  @Override
  public void addCorsMappings(CorsRegistry registry) {
    // Covers every path. Credentials are disallowed, so browsers send no cookies or auth headers
    // on cross-origin calls.
    final CorsRegistration registration = registry.addMapping("/**");
    registration
        .allowedOrigins(splitValues(corsAllowedOrigins))
        .allowedOriginPatterns(splitValues(corsAllowedOriginPatterns))
        .allowedHeaders(splitValues(corsAllowedHeaders))
        .allowedMethods(
            new String[] {
              "OPTIONS",
              "PUT",
              "DELETE",
              "GET",
              "POST",
              "PATCH"
            })
        .allowCredentials(false);
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(
        new HandlerInterceptor() {
          @Override
          public void postHandle(
              HttpServletRequest request,
              HttpServletResponse response,
              Object handler,
              ModelAndView modelAndView) {
            // postHandle runs after the handler returns and before any view is rendered.
            addHtmlSecurityHeaders(response);
          }
        });
    registry.addInterceptor(
        new HandlerInterceptor() {
          @Override
          public boolean preHandle(
              HttpServletRequest request, HttpServletResponse response, Object handler)
              throws Exception {

            // Rejects requests whose referer points to the operational API
            if (request.getHeader("referer") != null
                && request.getHeader("referer").contains("/api/")) {
              response.getWriter().write("HTTPS required");
              response.setStatus(400);
              // Returning false stops the chain, so the controller is never called for these
              // requests.
              return false;
            }
            return true;
          }
        });
  }

  /**
   * Adds security-related HTTP headers to the response.
   *
   * @param response HTTP response
   */
  public static void addHtmlSecurityHeaders (HttpServletResponse response) {
    // Public and static so that code outside this interceptor can set the same headers.
    response.setHeader("X-Content-Type-Options", "nosniff");
    response.setHeader("X-Frame-Options", "DENY");
    response.setHeader("Content-Security-Policy", "script-src 'self'; frame-src 'none'; worker-src 'self'; object-src 'none'; upgrade-insecure-requests; base-uri 'self'; form-action 'self'; frame-ancestors 'none';");
    response.setHeader("Referrer-Policy", "no-referrer");
    // max-age of 31536000 seconds is 365 days of HTTPS-only access, extended to subdomains.
    response.setHeader("Strict-Transport-Security","max-age=31536000; includeSubDomains");
    // Forbids every cache from storing or reusing responses without revalidating them.
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
  }

  @Override
  public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
    // set default value to JSON for cases when "Accept" header is not sent from client
    configurer.defaultContentType(MediaType.APPLICATION_JSON);
  }

  @Override
  public void addViewControllers(final ViewControllerRegistry registry) {
    // for javascript history API
    final String viewName = "forward:/index.html";
    registry.addViewController("/").setViewName(viewName);

    // The last segment must be word characters, hyphens or spaces. A dotted name such as
    // "/main.js" is not forwarded and reaches static resource handling, while "/zones" is
    // forwarded.
    String endPattern = "/{y:[\\w\\- ]+}";
    registry.addViewController(endPattern).setViewName(viewName);
    registry.addViewController(endPattern  + "/").setViewName(viewName);

    // i runs from 0 to 15, giving patterns with 0 to 15 wildcard middle segments, that is paths of
    // 2 to 17 segments. The lookahead rejects a first segment that starts with api, oauth, vapix,
    // swagger-ui or springwolf. For example, "/zones/12/edit" matches when i is 1, but "/apiary/x"
    // never matches.
    for (int i = 0; i <= 15; i++) {
      final String pattern = "/{x:(?!api|oauth|vapix|swagger-ui|springwolf).*}" + "/*".repeat(i) + endPattern;
      registry.addViewController(pattern).setViewName(viewName);
      registry.addViewController(pattern  + "/").setViewName(viewName);
    }
  }

  @Override
  public void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
    // The list passed here is the one MVC uses to read request bodies and write responses.
    messageConverters.add(new CustomFormHttpMessageConverter());
  }

  /**
   * Example: " a, ,b " gives ["a", "b"]. Null or blank input gives an empty array, so the CORS
   * lists are empty.
   */
  public static String[] splitValues(String str) {
    if (str == null || "".equals(str.trim())) {
      return new String[] {};
    }
    String[] split = str.split(",");
    List<String> cleanedValues = new ArrayList<>();
    for (String string : split) {
      string = string.trim();
      if (!"".equals(string)) {
        cleanedValues.add(string);
      }
    }
    return cleanedValues.toArray(new String[cleanedValues.size()]);
  }
  public static void main(String[] args) {
    boolean match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*$}", "/api");
    System.out.println(match);
    match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*$}", "/oauth");
    System.out.println(match);
    match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*$}", "/other");
    System.out.println(match);
    match = new AntPathMatcher().match("/{x:^(?!api)(?!oauth).*}/**", "/other/foo/bar/index.html");
    System.out.println(match);
    System.out.println("Trying PathPattern:");
    PathPatternParser parser = new PathPatternParser();
    // The regex applies to the first segment only, so "/test/..." prints false and "/atest/..."
    // prints true.
    PathPattern pattern = parser.parse("/{x:(?!test).*}/{*y}");
    PathContainer pathContainer = PathContainer.parsePath("/test/project/other/spring");
    PathContainer pathContainer2 = PathContainer.parsePath("/atest/project/other/spring");

    System.out.println(pattern.matches(pathContainer));
    System.out.println(pattern.matches(pathContainer2));
  }
}
