/*
 * Checks whether a subscriber's SIM was recently swapped and when it last changed, using a
 * backchannel OAuth flow. forUser creates a per-user client and immediately sends a backchannel
 * authentication request that names the user by phone number or IP. The client stores the returned
 * auth_req_id and any consent URL. check and retrieveDate get a token through getSession, which
 * prefers a session passed in the call config, then a cached, unexpired token with a sim-swap
 * scope. Otherwise it redeems the pending auth_req_id at the token endpoint, starting a new
 * backchannel request first if none is pending.
 */
package com.valvidex.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvidex.Types;
import com.valvidex.Utils;
import com.valvidex.session.SessionStrategy;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class SimSwapClient {
    private final Types.GlideSdkSettings settings;
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Delegates to the three-argument constructor with autoSession false and no session strategy.
     */
    public SimSwapClient(Types.GlideSdkSettings settings) {
        this(settings, false, null);
    }

    public SimSwapClient(Types.GlideSdkSettings settings, boolean autoSession, SessionStrategy sessionStrategy) {
        this.settings = settings;
    }

    /**
     * The backchannel request is sent here, and its failures propagate to the caller.
     */
    public SimSwapUserClient forUser(Types.UserIdentifier identifier) throws Exception {
        SimSwapUserClient client = new SimSwapUserClient(settings, identifier);
        client.startSession();
        return client;
    }

    /**
     * Non-static inner class. Its own settings field holds the outer client's settings, passed in
     * by forUser.
     */
    public class SimSwapUserClient {
        private final Types.GlideSdkSettings settings;
        private final Types.UserIdentifier identifier;
        private Types.Session session = null;
        /**
         * Set true only when a backchannel response carries consentUrl. Later startSession calls
         * never set it back to false.
         */
        public boolean requiresConsent = false;
        private String consentUrl = null;
        /**
         * Id of the pending backchannel request. It is cleared once redeemed, so the next new
         * token starts a fresh request.
         */
        private String authReqId = null;

        private SimSwapUserClient(Types.GlideSdkSettings settings, Types.UserIdentifier identifier) {
            this.settings = settings;
            this.identifier = identifier;
        }

        /**
         * Returns an empty string rather than null when no consent URL was received.
         */
        public String getConsentUrl() {
            return consentUrl != null ? consentUrl : "";
        }

        public static class SimSwapCheckParams {
            public String phoneNumber;
            /**
             * Added to the request body only when non-null.
             */
            public Integer maxAge;
        }

        public static class SimSwapCheckResponse {
            public boolean swapped;
        }

        public static class SimSwapRetrieveDateParams {
            public String phoneNumber;
        }

        public static class SimSwapRetrieveDateResponse {
            /**
             * Kept as the raw string from the JSON response.
             */
            public String latestSimChange;
        }

        /**
         * params must be non-null. A null conf is replaced so getSession can read from it.
         */
        public SimSwapCheckResponse check(SimSwapCheckParams params, Types.ApiConfig conf) throws Exception {
            if (conf == null) conf = new Types.ApiConfig();
            
            if (settings.getInternal().getApiBaseUrl() == null) {
                throw new IllegalStateException("[GlideClient] internal.apiBaseUrl is unset");
            }

            String phoneNumber = params.phoneNumber;
            // The identifier's number is the fallback only for a phone identifier. An IP
            // identifier needs the number in params.
            if (phoneNumber == null && identifier instanceof Types.UserIdentifier.PhoneIdentifier) {
                phoneNumber = ((Types.UserIdentifier.PhoneIdentifier) identifier).phoneNumber;
            }
            if (phoneNumber == null) {
                throw new IllegalArgumentException("[GlideClient] phone number not provided");
            }

            // May block on network calls to redeem the backchannel request, and it wraps any
            // checked failure in a RuntimeException.
            Types.Session session = getSession(conf);
            
            Map<String, Object> body = new HashMap<>();
            body.put("phoneNumber", Utils.formatPhoneNumber(phoneNumber));
            if (params.maxAge != null) {
                body.put("maxAge", params.maxAge);
            }

            var client = HttpClient.newHttpClient();
            var request = HttpRequest.newBuilder()
                .uri(URI.create(settings.getInternal().getApiBaseUrl() + "/sim-swap/check"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + session.getAccessToken())
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 counts as success, so any other status throws here.
            if (response.statusCode() != 200) {
                throw new RuntimeException("[GlideClient] Failed to check sim swap: " + response.body());
            }
            return objectMapper.readValue(response.body(), SimSwapCheckResponse.class);
        }

        /**
         * Same phone-number fallback, session lookup and status rule as check, but without maxAge.
         */
        public SimSwapRetrieveDateResponse retrieveDate(SimSwapRetrieveDateParams params, Types.ApiConfig conf) throws Exception {
            if (conf == null) conf = new Types.ApiConfig();
            
            if (settings.getInternal().getApiBaseUrl() == null) {
                throw new IllegalStateException("[GlideClient] internal.apiBaseUrl is unset");
            }

            String phoneNumber = params.phoneNumber;
            if (phoneNumber == null && identifier instanceof Types.UserIdentifier.PhoneIdentifier) {
                phoneNumber = ((Types.UserIdentifier.PhoneIdentifier) identifier).phoneNumber;
            }
            if (phoneNumber == null) {
                throw new IllegalArgumentException("[GlideClient] phone number not provided");
            }

            Types.Session session = getSession(conf);

            Map<String, Object> body = new HashMap<>();
            body.put("phoneNumber", Utils.formatPhoneNumber(phoneNumber));
            
            var client = HttpClient.newHttpClient();
            var request = HttpRequest.newBuilder()
                .uri(URI.create(settings.getInternal().getApiBaseUrl() + "/sim-swap/retrieve-date"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + session.getAccessToken())
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new RuntimeException("[GlideClient] Failed to retrieve sim swap date: " + response.body());
            }
            return objectMapper.readValue(response.body(), SimSwapRetrieveDateResponse.class);
        }

        /**
         * Sends a phone identifier as a tel: login_hint with the formatted number and an IP
         * identifier as an ipport: login_hint. Other identifier types send only the scope. Each
         * call replaces authReqId with the new response's value.
         */
        public void startSession() throws Exception {
            if (settings.getClientId() == null || settings.getClientSecret() == null) {
                throw new IllegalStateException("[GlideClient] Client credentials are required to generate a new session");
            }

            Map<String, String> params = new HashMap<>();
            if (identifier instanceof Types.UserIdentifier.PhoneIdentifier) {
                params.put("login_hint", "tel:" + Utils.formatPhoneNumber(((Types.UserIdentifier.PhoneIdentifier) identifier).phoneNumber));
            } else if (identifier instanceof Types.UserIdentifier.IpIdentifier) {
                params.put("login_hint", "ipport:" + ((Types.UserIdentifier.IpIdentifier) identifier).ipAddress);
            }
            params.put("scope", "sim-swap");

            var client = HttpClient.newHttpClient();
            var request = HttpRequest.newBuilder()
                .uri(URI.create(settings.getInternal().getAuthBaseUrl() + "/oauth2/backchannel-authentication"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + 
                    Base64.getEncoder().encodeToString(
                        (settings.getClientId() + ":" + settings.getClientSecret()).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(Utils.urlEncodeMap(params)))
                .build();

            // Any status other than 200 throws, leaving authReqId, consentUrl and requiresConsent
            // unchanged.
            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new RuntimeException("Failed to start session: " + response.body());
            }

            Map<String, Object> body = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
            if (body.containsKey("consentUrl")) {
                this.requiresConsent = true;
                this.consentUrl = (String) body.get("consentUrl");
            }
            // Becomes null when the response lacks the field. generateNewSession then throws
            // "Failed to start session".
            this.authReqId = (String) body.get("auth_req_id");
        }

        /**
         * The 60,000 ms margin treats a token that expires within a minute as expired; expiresAt =
         * now + 45 s forces a new one. The scope test is a suffix match, so "sim-swap" and
         * "x:sim-swap" both pass.
         */
        private Types.Session getSession(Types.ApiConfig conf) {
            try {
                if (conf.getSession() != null) {
                    return conf.getSession();
                }

                if (session != null && 
                    session.getExpiresAt() > System.currentTimeMillis() + 60000 && 
                    session.getScopes().stream().anyMatch(s -> s.endsWith("sim-swap"))) {
                    return session;
                }

                return generateNewSession();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Retries every 5 seconds and swallows each failure. A failed redemption keeps authReqId,
         * so the next try redeems the same request. It returns only once getSession yields a
         * session, or it throws when the sleep is interrupted.
         */
        public void pollAndWaitForSession() throws Exception {
            while (true) {
                try {
                    Types.Session session = getSession(new Types.ApiConfig());
                    if (session != null) break;
                } catch (Exception ignored) {}
                Thread.sleep(5000);
            }
        }

        /**
         * Redeems the pending backchannel request with the CIBA grant type and caches the
         * resulting token.
         */
        private Types.Session generateNewSession() throws Exception {
            if (settings.getClientId() == null || settings.getClientSecret() == null) {
                throw new IllegalStateException("[GlideClient] Client credentials are required to generate a new session");
            }

            // Starts a backchannel request on demand when none is pending, for example after an
            // earlier redemption cleared it.
            if (this.authReqId == null) {
                startSession();
            }
            if (this.authReqId == null) {
                throw new IllegalStateException("[GlideClient] Failed to start session");
            }

            var client = HttpClient.newHttpClient();
            var request = HttpRequest.newBuilder()
                .uri(URI.create(settings.getInternal().getAuthBaseUrl() + "/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + 
                    Base64.getEncoder().encodeToString(
                        (settings.getClientId() + ":" + settings.getClientSecret()).getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(
                    "grant_type=urn:openid:params:grant-type:ciba&auth_req_id=" + authReqId))
                .build();

            var response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new RuntimeException("Failed to generate new session: " + response.body());
            }

            Map<String, Object> body = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
            // Same expiry and scope math as the number-verify session: expires_in seconds times
            // 1000L added to the current time, and the scope split on spaces.
            Types.Session newSession = new Types.Session(
                (String) body.get("access_token"),
                System.currentTimeMillis() + ((Integer) body.get("expires_in")) * 1000L,
                Arrays.asList(((String) body.get("scope")).split(" "))
            );

            this.session = newSession;
            // Cleared because a redeemed request is not reused. The next new token starts another
            // backchannel request.
            this.authReqId = null;
            return newSession;
        }
    }
}
