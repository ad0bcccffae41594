/*
 * Exposes the OAuth endpoints under /oauth/v1 and hands almost all of the work to injected
 * services. Client registration goes to IamClientService, while the token, revoke and authorize
 * endpoints go to OauthService. Revocation first clears the token cache held by
 * CustomOpaqueTokenIntrospector, so a revoked token cannot still be accepted from a cached
 * introspection result. All three collaborators arrive through the constructor, and the controller
 * keeps no other state.
 */
package com.dortedex.aam.admin.oauth.controller;

import com.dortedex.aam.admin.api.json.IamClientData;
import com.dortedex.aam.admin.config.oauth2.CustomOpaqueTokenIntrospector;
import com.dortedex.aam.admin.service.oauth.IamClientService;
import com.dortedex.aam.admin.service.oauth.OauthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/oauth/v1")
public class OauthController {

    private final OauthService oauthService;
    private final IamClientService iamClientService;
    private final CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector;

    public OauthController(OauthService oauthService, IamClientService iamClientService, CustomOpaqueTokenIntrospector customOpaqueTokenIntrospector) {
        this.oauthService = oauthService;
        this.iamClientService = iamClientService;
        this.customOpaqueTokenIntrospector = customOpaqueTokenIntrospector;
    }

    @PostMapping(value = "clients", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<IamClientData> registerClient(@RequestBody Map<String, Object> body) {
        // Only the body of the service's response is used: its status and headers are dropped, and
        // the endpoint always answers 201 Created.
        ResponseEntity<IamClientData> responseEntity = iamClientService.registerClient(body);
        return new ResponseEntity<>(responseEntity.getBody(), HttpStatus.CREATED);
    }


    @PostMapping(
            value = "token",
            produces = {MediaType.APPLICATION_JSON_VALUE},
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE}
    )
    public ResponseEntity<?> token(@RequestParam MultiValueMap<String, String> allRequestParams, HttpServletRequest request, HttpServletResponse response) {
        // The raw servlet request and response are passed through unchanged, so whatever the
        // service writes to them reaches the client. Form fields are bound here with
        // @RequestParam, whereas revoke and authorize/handle bind the same content type with
        // @RequestBody.
        return oauthService.token(allRequestParams, request, response);
    }

    @PostMapping(
            value = "revoke",
            produces = {MediaType.APPLICATION_JSON_VALUE},
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE}
    )
    public ResponseEntity<?> revoke(@RequestBody MultiValueMap<String, Object> allRequestParams, HttpServletRequest request) {
        // The cache is evicted before revocation and regardless of the outcome, so the next
        // introspection of any token has to go through again.
        customOpaqueTokenIntrospector.tokenCacheEvict();
        return oauthService.revoke(allRequestParams, request);
    }

    @GetMapping(
            value = "authorize",
            produces = {MediaType.APPLICATION_JSON_VALUE}
    )
    public ResponseEntity<?> authorize(@RequestParam MultiValueMap<String, String> allRequestParams) {
        // All query parameters are forwarded as a multi-value map, so repeated parameters keep
        // every value.
        return oauthService.authorize(allRequestParams);
    }

    @PostMapping(
            value = "authorize/handle",
            produces = {MediaType.APPLICATION_JSON_VALUE},
            consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE}
    )
    public ResponseEntity<?> authorizeHandle(@RequestBody MultiValueMap<String, Object> paramMap) {
        return oauthService.authorizeHandle(paramMap);
    }
}
