/*
 * Registers this server as an OAuth client at the IAM registration endpoint and keeps the returned
 * credentials in a field. getServerClientData posts a fixed body once and Spring also caches its
 * result. unregisterServerClient uses the same stored credentials to send a DELETE and clears the
 * field only on success. registerClient shares the POST helper but stores nothing.
 */
package com.dortedex.aam.admin.service.oauth;

import com.dortedex.aam.admin.api.json.IamClientData;
import com.dortedex.aam.admin.util.usermanagement.IamDataProvider;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class IamClientServiceImpl implements IamClientService {
    /**
     * The cache key is the method name, so this cache holds a single server-client entry.
     */
    public static final String IAM_CLIENT_CACHE_NAME = "IAM_CLIENT_CACHE";
    /**
     * Immutable registration metadata: a web client limited to the client_credentials grant that
     * authenticates with HTTP Basic at the token endpoint.
     */
    private static final Map<String, Object> REGISTER_BODY = Map.of(
        "application_type", "web",
        "grant_types", List.of("client_credentials"),
        "client_name", "AAM Resource server",
        "token_endpoint_auth_method", "client_secret_basic"
    );
    private final RestTemplate restTemplate;
    private final IamDataProvider iamDataProvider;
    /**
     * Shared by getServerClientData and unregisterServerClient; null means no registration is
     * held.
     */
    private IamClientData serverClientData = null;
    public IamClientServiceImpl(RestTemplate restTemplate, IamDataProvider iamDataProvider) {
        this.restTemplate = restTemplate;
        this.iamDataProvider = iamDataProvider;
    }

    @Override
    @Cacheable(value = IAM_CLIENT_CACHE_NAME, key = "#root.method.name")
    public IamClientData getServerClientData() {
        // Registers only while the field is null; an exception from the POST propagates and leaves
        // it null, so a later call tries again.
        if (this.serverClientData == null) {
            log.info("Registering server client to IAM");
            this.serverClientData = callIAMClientEndpoint(REGISTER_BODY).getBody();
        }
        return serverClientData;
    }

    @Override
    public ResponseEntity<IamClientData> registerClient(Map<String, Object> data) {
        return callIAMClientEndpoint(data);
    }

    @Override
    public void unregisterServerClient() {
        if (this.serverClientData != null) {
            log.info(MessageFormat.format("Unregistering client with id {0}", serverClientData.getClient_id()));
            HttpHeaders headers = new HttpHeaders();
            // Basic credentials are client_id:client_secret in Base64; for example, id a and
            // secret b give a:b, which is sent as Basic YTpi.
            String auth = this.serverClientData.getClient_id() + ":" + this.serverClientData.getClient_secret();
            byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.US_ASCII));
            String authHeader = "Basic " + new String(encodedAuth);
            headers.set("Authorization", authHeader);

            try {
                restTemplate.exchange(
                    URI.create(iamDataProvider.getRegistrationUri() + "/" + this.serverClientData.getClient_id()),
                    HttpMethod.DELETE,
                    new HttpEntity<>(headers),
                    Void.class
                );
                // Reached only if the DELETE returns without throwing. On failure the error is
                // logged, nothing is rethrown and the credentials stay, so unregistering can be
                // retried.
                this.serverClientData = null;
            } catch (Exception e) {
                log.error(MessageFormat.format("Failed to unregister client with id {0}", serverClientData.getClient_id()), e);
            }

        }
    }

    /**
     * POSTs the map as the body to the registration URI, accepting JSON; exceptions from exchange
     * are not caught here.
     */
    private ResponseEntity<IamClientData> callIAMClientEndpoint(Map<String, Object> data) {
        RequestEntity<Map<String, Object>> request = RequestEntity
            .post(iamDataProvider.getRegistrationUri())
            .accept(MediaType.APPLICATION_JSON)
            .body(data);
        return restTemplate.exchange(request, IamClientData.class);
    }
}
