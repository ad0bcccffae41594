/*
 * Contract for relaying OAuth authorize, token and revoke requests to IAM, each returning IAM's
 * answer as a ResponseEntity; the servlet arguments expose request cookies and response headers.
 */
package com.dortedex.aam.admin.service.oauth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;

public interface OauthService {
    ResponseEntity<?> authorizeHandle(MultiValueMap<String, Object> paramMap);
    ResponseEntity<?> authorize(MultiValueMap<String, String> paramMap);
    ResponseEntity<?> token(MultiValueMap<String, String> paramMap, HttpServletRequest servletRequest, HttpServletResponse response);
    ResponseEntity<?> revoke(MultiValueMap<String, Object> paramMap, HttpServletRequest servletRequest);
}
