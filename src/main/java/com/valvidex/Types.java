/*
 * Plain holders passed between the clients and the session strategies. They are the SDK settings
 * with a nested object for the two base URLs, an immutable session of token, expiry and scopes,
 * per-call options, and a user identifier given either by phone number or by IP address. Nothing
 * is validated here: values are stored as given, and callers such as GlideClient.createSession
 * check for nulls when they use them.
 */
package com.valvidex;

import java.util.List;

/**
 * Settings and values shared by the service clients and the session strategies.
 */
public class Types {

    /**
     * Fields stay null until set: the clients report an unset base URL or missing credentials.
     */
    public static class GlideSdkSettings {
        String clientId;
        String clientSecret;
        String redirectUri;
        /**
         * Created with the settings and final, so getInternal never returns null. Callers
         * configure the base URLs in place on the returned object, as the example and the tests
         * do.
         */
        final InternalSettings internal = new InternalSettings();

        public String getClientId() { return clientId; }

        public String getClientSecret() { return clientSecret; }

        public String getRedirectUri() { return redirectUri; }

        public InternalSettings getInternal() { return internal; }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public void setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
        }
    }

    /**
     * Both URLs stay null until set. Each is used as a prefix with paths such as "/oauth2/token"
     * appended, so it is given without a trailing slash.
     */
    public static class InternalSettings {
        String authBaseUrl;
        String apiBaseUrl;

        public String getAuthBaseUrl() { return authBaseUrl; }

        public String getApiBaseUrl() { return apiBaseUrl; }

        public void setAuthBaseUrl(String authBaseUrl) {
            this.authBaseUrl = authBaseUrl;
        }

        public void setApiBaseUrl(String apiBaseUrl) {
            this.apiBaseUrl = apiBaseUrl;
        }
    }

    /**
     * expiresAt is in epoch milliseconds.
     */
    public static class Session {
        private final String accessToken;
        private final long expiresAt;
        /**
         * The list is stored without a copy, so getScopes returns the caller's own list.
         * GlideClient passes a fixed-size Arrays.asList view.
         */
        private final List<String> scopes;

        public Session(String accessToken, long expiresAt, List<String> scopes) {
            this.accessToken = accessToken;
            this.expiresAt = expiresAt;
            this.scopes = scopes;
        }

        public String getAccessToken() { return accessToken; }

        public long getExpiresAt() { return expiresAt; }

        public List<String> getScopes() { return scopes; }
    }

    /**
     * Per-call options: a session that overrides the client's own, and the identifier that
     * metrics are reported under.
     */
    public static class ApiConfig {
        Session session;
        /**
         * The tests expect this value to appear as session= in each metric log line written during
         * the call, for example session=session-7.
         */
        String sessionIdentifier;

        public Session getSession() { return session; }

        public String getSessionIdentifier() { return sessionIdentifier; }

        public void setSession(Session session) {
            this.session = session;
        }

        public void setSessionIdentifier(String sessionIdentifier) {
            this.sessionIdentifier = sessionIdentifier;
        }
    }

    /**
     * A base type with no state of its own. Each of its two nested subclasses carries one public
     * field, set by its constructor.
     */
    public static class UserIdentifier {

        public static class PhoneIdentifier extends UserIdentifier {
            /**
             * Stored exactly as given, without formatting; the tests pass forms such as "+1
             * 415-555-2671".
             */
            public String phoneNumber;

            public PhoneIdentifier(String phoneNumber) {
                this.phoneNumber = phoneNumber;
            }
        }

        public static class IpIdentifier extends UserIdentifier {
            public String ipAddress;

            public IpIdentifier(String ipAddress) {
                this.ipAddress = ipAddress;
            }
        }
    }
}
