/*
 * Gets client-credentials access tokens from the auth server and wraps them as Types.Session
 * values. createSession checks the settings, then POSTs grant_type=client_credentials with HTTP
 * Basic credentials to authBaseUrl + "/oauth2/token". From the JSON reply it builds the token, an
 * absolute expiry in epoch milliseconds and a scope list. The other two methods are a form without
 * a scope and an asynchronous wrapper. Settings are held by reference and read at every call, so
 * later changes to the shared object, such as a new secret, affect the next session.
 */
package com.valvidex;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Obtains client-credentials sessions, as the session strategies hand them to the services.
 */
public class GlideClient {
    private final Types.GlideSdkSettings settings;
    /**
     * One mapper serves all instances. Jackson's ObjectMapper may be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public GlideClient(Types.GlideSdkSettings settings) {
        this.settings = settings;
    }

    public Types.Session createSession() throws Exception {
        // No scope is sent. StandInServer then grants telco-finder, which is what the tests expect
        // from this form.
        return createSession(null);
    }

    /**
     * The scope is sent only when given; the token's scope is read back from the reply.
     */
    public Types.Session createSession(String scope) throws Exception {
        // The base URL is checked before the credentials, so settings lacking both report the
        // unset URL; the tests match on that message.
        if (settings.getInternal().getAuthBaseUrl() == null) {
            throw new IllegalStateException("[GlideClient] internal.authBaseUrl is unset");
        }

        if (settings.getClientId() == null || settings.getClientSecret() == null) {
            throw new IllegalStateException("[GlideClient] Client credentials are required to generate a new session");
        }

        HttpClient client = HttpClient.newHttpClient();
        // Credentials go as HTTP Basic over "id:secret" in UTF-8, for example
        // "test-client:test-secret", which StandInServer compares as an exact header string. A
        // given scope is URL-encoded into the form body, so "a b" is sent as scope=a+b.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(settings.getInternal().getAuthBaseUrl() + "/oauth2/token"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (settings.getClientId() + ":" + settings.getClientSecret()).getBytes(StandardCharsets.UTF_8)))
            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials" +
                (scope != null ? "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8) : "")))
            .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status outside 200 to 299, such as the 401 that a wrong secret gets, fails with the
        // reply body in the message.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new Exception("[GlideClient] Failed to generate new session: " + response.body());
        }

        Map<String, Object> body = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
        // expires_in counts seconds from now, so 3600 received at time T gives T + 3,600,000 ms.
        // The scope string is split on single spaces, so "openid sim-swap" gives [openid,
        // sim-swap]. The casts need access_token and scope to be strings and expires_in to be
        // small enough for Jackson to read as an Integer.
        return new Types.Session(
            (String) body.get("access_token"),
            System.currentTimeMillis() + ((Integer) body.get("expires_in")) * 1000L,
            Arrays.asList(((String) body.get("scope")).split(" "))
        );
    }

    public CompletableFuture<Types.Session> createSessionAsync() {
        // This runs on the common fork-join pool. The checked exception is wrapped so the future
        // completes exceptionally, and get() then throws an ExecutionException whose cause is the
        // original exception.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return createSession();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
