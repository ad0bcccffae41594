/*
 * Bean bound to and from the IAM client registration JSON. The field names keep their underscores,
 * so Jackson maps them without rename annotations.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A client registered at the IAM (the answer of its OAuth 2.0 dynamic client registration), under
 * the registration's own snake_case names. Metadata that this class does not name is dropped.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IamClientData {

    private String client_id;

    /**
     * With NON_NULL inclusion, any field left null, this one included, is left out of the written
     * JSON rather than sent as null.
     */
    private String client_secret;

    private String client_name;

    private List<String> redirect_uris;

    private List<String> grant_types;

    private String token_endpoint_auth_method;
}
