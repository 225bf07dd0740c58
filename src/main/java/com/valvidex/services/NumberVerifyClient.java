/*
 * Runs a number-verification flow in two phases. getAuthUrl builds an OAuth2 authorization URL for
 * the user's device to open, and the authorization code that comes back is passed to forUser.
 * forUser swaps the code for an access token and returns a per-user client holding that token. The
 * per-user client posts the phone number to the verify endpoint with the token. When the caller
 * supplies a session identifier, it also reads an operator claim out of the token payload and
 * reports start, success and verified or unverified metrics.
 */
package com.valvidex.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valvidex.Types;
import com.valvidex.Utils;
import com.valvidex.session.SessionStrategy;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class NumberVerifyClient {
    private final Types.GlideSdkSettings settings;
    /**
     * Shared by every instance for request serialization and response parsing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Delegates to the three-argument constructor with autoSession false and no session strategy.
     */
    public NumberVerifyClient(Types.GlideSdkSettings settings) {
        this(settings, false, null);
    }

    public NumberVerifyClient(Types.GlideSdkSettings settings, boolean autoSession, SessionStrategy sessionStrategy) {
        this.settings = settings;
    }

    // Type classes
    public static class NumberVerifyAuthUrlInput {
        /**
         * Sent as the OAuth state value, and a random UUID is used when it is null. No constructor
         * sets it, so callers assign it directly.
         */
        public String state;
        /**
         * Appended with a tel: prefix as login_hint. Null leaves the hint out.
         */
        public String useDevNumber;
        /**
         * True adds dev_print=true to the URL, and null counts as false.
         */
        public Boolean printCode;

        public NumberVerifyAuthUrlInput(String useDevNumber, Boolean printCode) {
            this.useDevNumber = useDevNumber;
            this.printCode = printCode;
        }
        public NumberVerifyAuthUrlInput(String useDevNumber) {
            this(useDevNumber, false);
        }

        /**
         * Same outcome as the one-argument form with a null number: no login hint and no dev_print
         * flag.
         */
        public NumberVerifyAuthUrlInput() {
            this.useDevNumber = null;
            this.printCode = false;
        }
    }

    /**
     * Input to forUser. code is the authorization code to redeem, and phoneNumber is the default
     * number for verifyNumber.
     */
    public static class NumberVerifyClientForParams {
        public String code;
        public String phoneNumber;

        public NumberVerifyClientForParams(String code, String phoneNumber) {
            this.code = code;
            this.phoneNumber = phoneNumber;
        }

        public NumberVerifyClientForParams() {
        }
    }

    /**
     * Non-static so it reads the outer settings. Each instance is bound to one authorization code
     * and an optional default phone number.
     */
    public class NumberVerifyUserClient {
        /**
         * Stays null until startSession succeeds. getOperator and verifyNumber throw while it is
         * null.
         */
        private Types.Session session = null;
        private final String code;
        private final String phoneNumber;

        public NumberVerifyUserClient(NumberVerifyClientForParams params) {
            this.code = params.code;
            this.phoneNumber = params.phoneNumber;
        }

        /**
         * Checks the auth base URL, credentials and code, then posts an authorization_code grant.
         * It authenticates with HTTP Basic using Base64 of UTF-8 "clientId:clientSecret".
         */
        public void startSession() throws Exception {
            if (settings.getInternal().getAuthBaseUrl() == null) {
                throw new IllegalStateException("[GlideClient] internal.authBaseUrl is unset");
            }

            if (settings.getClientId() == null || settings.getClientSecret() == null) {
                throw new IllegalStateException("[GlideClient] Client credentials are required to generate a new session");
            }

            if (code == null) {
                throw new IllegalStateException("[GlideClient] Code is required to start a session");
            }

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(settings.getInternal().getAuthBaseUrl() + "/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", 
                    "Basic " + Base64.getEncoder().encodeToString(
                        (settings.getClientId() + ":" + settings.getClientSecret()).getBytes(StandardCharsets.UTF_8)
                    )
                )
                .POST(HttpRequest.BodyPublishers.ofString(
                    "grant_type=authorization_code&code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
                ))
                .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            // Any 2xx status is accepted, unlike the SimSwap client, which requires exactly 200.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new Exception("Failed to generate new session: " + response.body());
            }

            Map<String, Object> body = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
            
            // Expiry is now in milliseconds plus expires_in times 1000L; for example, expires_in
            // 3600 at time T gives T + 3,600,000. The long literal keeps the product out of int
            // range. The scope string splits on single spaces, so "openid phone" becomes [openid,
            // phone].
            this.session = new Types.Session(
                (String) body.get("access_token"),
                System.currentTimeMillis() + ((Integer) body.get("expires_in")) * 1000L,
                Arrays.asList(((String) body.get("scope")).split(" "))
            );
        }

        /**
         * Treats the token as a JWT: takes the second dot-separated segment, base64url-decodes it,
         * parses it as JSON and reads ext.operator. A missing or non-map ext, or any failure,
         * gives "unknown". An ext without operator gives null, which reportNumberVerifyMetric
         * turns into "unknown".
         */
        public String getOperator() {
            if (this.session == null) {
                throw new IllegalStateException("[GlideClient] Session is required to get operator");
            }
            String token = this.session.getAccessToken();
            try {
                // split takes a regex, so the dot is escaped. A token with fewer than two segments
                // throws an index exception, which the catch below handles.
                String[] tokenParts = token.split("\\.");
                // The URL-safe decoder matches the token segment alphabet and accepts segments
                // without padding.
                String decodedPayload = new String(Base64.getUrlDecoder().decode(tokenParts[1]), StandardCharsets.UTF_8);
                Map<String, Object> tokenData = objectMapper.readValue(decodedPayload, new TypeReference<Map<String, Object>>() {});
                Object extObj = tokenData.get("ext");
                if (!(extObj instanceof Map)) {
                    return "unknown";
                }
                Map<?, ?> ext = (Map<?, ?>) extObj;
                return (String) ext.get("operator");
            } catch (Exception e) {
                e.printStackTrace();
                return "unknown";
            }
        }

        /**
         * The start metric goes out before the session and URL checks, so it is reported even when
         * the call then fails. With a session identifier and no session, the IllegalStateException
         * comes from getOperator rather than the check below.
         */
        public NumberVerifyResponse verifyNumber(NumberVerifyInput input, Types.ApiConfig conf) throws Exception {
            String operator = "unknown";
            if (conf != null && conf.getSessionIdentifier() != null) {
                operator = getOperator();
                reportNumberVerifyMetric(conf.getSessionIdentifier(), "Glide numberVerify start function", operator);
            }

            if (this.session == null) {
                throw new IllegalStateException("[GlideClient] Session is required to verify a number");
            }

            if (settings.getInternal().getApiBaseUrl() == null) {
                throw new IllegalStateException("[GlideClient] internal.apiBaseUrl is unset");
            }

            // A number in input takes precedence over the one given to forUser.
            String phoneNumber = (input != null && input.phoneNumber != null) ? input.phoneNumber : this.phoneNumber;
            if (phoneNumber == null) {
                throw new IllegalArgumentException("[GlideClient] Phone number is required to verify a number");
            }

            // A session in conf overrides this client's session for the Authorization header only.
            // The operator was already read from this client's own token.
            Types.Session sessionToUse = (conf != null && conf.getSession() != null) ? conf.getSession() : this.session;

            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(settings.getInternal().getApiBaseUrl() + "/number-verification/verify"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + sessionToUse.getAccessToken())
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(Map.of("phoneNumber", phoneNumber))))
                .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new Exception("Failed to verify number: " + response.body());
            }
            
            // Success is reported on the 2xx status before the body is parsed, so a parse failure
            // still leaves it recorded.
            if (conf != null && conf.getSessionIdentifier() != null) {
                reportNumberVerifyMetric(conf.getSessionIdentifier(), "Glide success", operator);
            }
            
            // With the mapper's default settings, fields in the body other than
            // devicePhoneNumberVerified make this throw.
            NumberVerifyResponse result = objectMapper.readValue(response.body(), NumberVerifyResponse.class);
            
            if (conf != null && conf.getSessionIdentifier() != null) {
                if (result.devicePhoneNumberVerified) {
                    reportNumberVerifyMetric(conf.getSessionIdentifier(), "Glide verified", operator);
                } else {
                    reportNumberVerifyMetric(conf.getSessionIdentifier(), "Glide unverified", operator);
                }
            }
            
            return result;
        }

        /**
         * Stamps the metric with the current time, the "number-verify" label and the client id.
         */
        private void reportNumberVerifyMetric(String sessionId, String metricName, String operator) {
            if (operator == null) operator = "unknown";
            Utils.reportMetric(new Utils.MetricInfo(
                new Date(),
                sessionId,
                metricName,
                "number-verify",
                settings.getClientId(),
                operator
            ));
        }
    }

    /**
     * opts must be non-null. Value parameters are URL-encoded and fixed ones are literal. A fresh
     * nonce is made on every call and is not returned to the caller. For example, useDevNumber
     * "+15551234567" becomes login_hint=tel%3A%2B15551234567.
     */
    public String getAuthUrl(NumberVerifyAuthUrlInput opts) throws Exception {
        if (settings.getInternal().getAuthBaseUrl() == null) {
            throw new IllegalStateException("[GlideClient] internal.authBaseUrl is unset");
        }

        if (settings.getClientId() == null) {
            throw new IllegalStateException("[GlideClient] Client id is required to generate an auth url");
        }

        String state = opts.state != null ? opts.state : UUID.randomUUID().toString();
        String nonce = UUID.randomUUID().toString();
        
        return settings.getInternal().getAuthBaseUrl() + "/oauth2/auth" +
            "?client_id=" + URLEncoder.encode(settings.getClientId(), StandardCharsets.UTF_8) +
            "&response_type=code" +
            (settings.getRedirectUri() != null ? "&redirect_uri=" + URLEncoder.encode(settings.getRedirectUri(), StandardCharsets.UTF_8) : "") +
            "&scope=openid" +
            "&purpose=dpv:FraudPreventionAndDetection:number-verification" +
            "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) +
            "&nonce=" + URLEncoder.encode(nonce, StandardCharsets.UTF_8) +
            "&max_age=0" +
            (opts.printCode != null && opts.printCode ? "&dev_print=true" : "") +
            (opts.useDevNumber != null ? "&login_hint=" + URLEncoder.encode("tel:" + opts.useDevNumber, StandardCharsets.UTF_8) : "");
    }

    /**
     * The session starts right away, and any failure propagates, so this never returns a client
     * without a session.
     */
    public NumberVerifyUserClient forUser(NumberVerifyClientForParams params) throws Exception {
        NumberVerifyUserClient client = new NumberVerifyUserClient(params);
        client.startSession();
        return client;
    }

    /**
     * Optional override of the user client's default phone number for one verifyNumber call.
     */
    public static class NumberVerifyInput {
        public String phoneNumber;

        public NumberVerifyInput(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public NumberVerifyInput() {
        }
    }

    /**
     * Target type for the verify response body.
     */
    public static class NumberVerifyResponse {
        public boolean devicePhoneNumberVerified;
    }
}
