/*
 * JUnit 5 tests that start one StandInServer on a free loopback port for the whole class and point
 * shared settings at it for both auth and API. They drive the SDK's public clients end to end,
 * checking results, metric log lines and error messages. The static fields are filled in
 * @BeforeAll before any test runs. Tests that change shared state, namely standIn.tokenSeconds and
 * the Utils logger's handlers, restore it in finally blocks; one test also runs its own token
 * server. Failures are checked by message substring through assertFails.
 */
package com.valvidex;

import com.sun.net.httpserver.HttpServer;
import com.valvidex.services.NumberVerifyClient;
import com.valvidex.services.SimSwapClient;
import com.valvidex.services.SimSwapClient.SimSwapUserClient;
import com.valvidex.services.TelcoFinderClient;
import com.valvidex.session.PerRequestStrategy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import standin.StandInServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of the SDK, through its own clients, against the stand-in server on a free port.
 * Numbers and operators come from stubs/standin/data.json.
 */
class GlideSdkTest {
    /**
     * These keys must equal phoneNumber entries in data.json exactly, since the server indexes
     * subscribers by that string.
     */
    static final String DEVICE = "+14155552671";       // west-mobile, SIM changed 5 h ago
    static final String OTHER = "+14155550142";        // east-telecom
    static final String MUST_CONSENT = "+447700900123"; // SIM changed 2 days ago, consent outstanding

    static StandInServer standIn;
    static String baseUrl;
    static Types.GlideSdkSettings settings;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port. The client id and secret must match those set
        // in newSettings.
        standIn = new StandInServer(0, "test-client", "test-secret");
        standIn.start();
        baseUrl = "http://localhost:" + standIn.port();
        // This must follow the baseUrl assignment, because newSettings reads baseUrl; called
        // earlier, it would leave both URLs null.
        settings = newSettings();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Each call returns a fresh object, so a test that changes its secret or URLs leaves the
     * shared settings and the other tests untouched.
     */
    static Types.GlideSdkSettings newSettings() {
        Types.GlideSdkSettings s = new Types.GlideSdkSettings();
        s.setClientId("test-client");
        s.setClientSecret("test-secret");
        s.getInternal().setAuthBaseUrl(baseUrl);
        s.getInternal().setApiBaseUrl(baseUrl);
        return s;
    }

    /**
     * A plain GET that returns the body whatever the status. The default HttpClient does not
     * follow redirects, so a 302 from the server yields its empty body.
     */
    static String fetch(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Runs the full verification flow. The auth URL is built with dev_print on, its text body is
     * the code, and forUser trades that code for a session.
     */
    static NumberVerifyClient.NumberVerifyUserClient verifiedUser() throws Exception {
        NumberVerifyClient client = new NumberVerifyClient(settings);
        String code = fetch(client.getAuthUrl(new NumberVerifyClient.NumberVerifyAuthUrlInput(DEVICE, true)));
        return client.forUser(new NumberVerifyClient.NumberVerifyClientForParams(code, DEVICE));
    }

    static void assertFails(String message, Executable call) {
        assertTrue(assertThrows(Exception.class, call).getMessage().contains(message), message);
    }

    @Test
    void authUrlCarriesTheRequestAndYieldsACode() throws Exception {
        Types.GlideSdkSettings s = newSettings();
        s.setRedirectUri("https://app.test/callback");
        NumberVerifyClient.NumberVerifyAuthUrlInput input = new NumberVerifyClient.NumberVerifyAuthUrlInput(DEVICE, true);
        input.state = "state-1";

        String url = new NumberVerifyClient(s).getAuthUrl(input);

        // The query must start with client_id then response_type, in that order; the remaining
        // parts are only checked for presence.
        assertTrue(url.startsWith(baseUrl + "/oauth2/auth?client_id=test-client&response_type=code"), url);
        for (String part : List.of("&redirect_uri=https%3A%2F%2Fapp.test%2Fcallback", "&state=state-1", "&nonce=",
            "&dev_print=true", "&login_hint=tel%3A%2B14155552671")) {
            assertTrue(url.contains(part), part);
        }
        // dev_print=true makes the server answer with the code as text even though a redirect URI
        // is set.
        assertFalse(fetch(url).isBlank());
    }

    @Test
    void codeIsTradedForASessionThatNamesTheOperator() throws Exception {
        assertEquals("west-mobile", verifiedUser().getOperator());

        // Token segments are base64url; this payload encodes with a "_" ("...dGVzdC8_dj0yIn0").
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            "{\"ext\":{\"operator\":\"west-mobile\"},\"iss\":\"https://auth.test/?v=2\"}".getBytes(StandardCharsets.UTF_8));
        // A separate token server on a free loopback port. It answers every request with the fixed
        // token, so the operator can only have come from decoding the payload segment as base64url
        // and reading ext.operator.
        HttpServer auth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The request is ignored, so any code, here "code-1", gets the token.
        auth.createContext("/oauth2/token", ex -> {
            byte[] reply = ("{\"access_token\":\"e30." + payload + ".sig\",\"expires_in\":60,\"scope\":\"openid\"}")
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        auth.start();
        try {
            Types.GlideSdkSettings s = newSettings();
            // Only the auth URL moves to this server; the API URL stays at StandInServer.
            s.getInternal().setAuthBaseUrl("http://localhost:" + auth.getAddress().getPort());
            assertEquals("west-mobile", new NumberVerifyClient(s)
                .forUser(new NumberVerifyClient.NumberVerifyClientForParams("code-1", DEVICE)).getOperator());
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            auth.stop(0);
        }
    }

    @Test
    void verifyNumberAnswersForTheDeviceAndReportsMetrics() throws Exception {
        NumberVerifyClient.NumberVerifyUserClient user = verifiedUser();
        List<String> metrics = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { metrics.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // The handler sits on the logger named after Utils, the one reportMetric writes to, and
        // collects each formatted message in order.
        Logger.getLogger(Utils.class.getName()).addHandler(handler);
        Types.ApiConfig conf = new Types.ApiConfig();
        conf.setSessionIdentifier("session-7");
        try {
            // With no input the test expects the session's own number to be checked, which gives
            // true for DEVICE. StandInServer answers by comparing the requested phoneNumber with
            // the token's sub.
            assertTrue(user.verifyNumber(null, conf).devicePhoneNumberVerified);
            // OTHER differs from the token's sub, DEVICE, so StandInServer answers false.
            assertFalse(user.verifyNumber(new NumberVerifyClient.NumberVerifyInput(OTHER), conf).devicePhoneNumberVerified);
        } finally {
            // Removed in finally so that metrics from later tests never land in this list.
            Logger.getLogger(Utils.class.getName()).removeHandler(handler);
        }

        // Six metrics in order, three per call: the start, the success, and the verdict, which is
        // verified for the first call and unverified for the second.
        List<String> names = List.of("Glide numberVerify start function", "Glide success", "Glide verified",
            "Glide numberVerify start function", "Glide success", "Glide unverified");
        assertEquals(names.size(), metrics.size(), metrics.toString());
        for (int i = 0; i < names.size(); i++) {
            assertTrue(metrics.get(i).contains("metric=\"" + names.get(i) + "\""), metrics.get(i));
            // The fields appear in the order reportMetric formats them: session, then client, then
            // operator.
            assertTrue(metrics.get(i).contains("session=session-7 client=test-client operator=west-mobile"), metrics.get(i));
        }
    }

    @Test
    void simSwapCheckComparesTheLastChangeWithMaxAge() throws Exception {
        // StandInServer looks subscribers up by exact string, so this passes only if the client
        // turns "+1 415-555-2671" into "+14155552671", as Utils.formatPhoneNumber would.
        SimSwapUserClient user = new SimSwapClient(settings).forUser(new Types.UserIdentifier.PhoneIdentifier("+1 415-555-2671"));
        assertFalse(user.requiresConsent);
        // With no consent required, the consent URL is expected to be an empty string, not null.
        assertEquals("", user.getConsentUrl());

        SimSwapUserClient.SimSwapCheckParams params = new SimSwapUserClient.SimSwapCheckParams();
        params.maxAge = 24;
        // DEVICE's SIM changed about 5 hours before the server started. That lies within a 24-hour
        // window, so swapped is true, but outside a 1-hour window, so the next check gives false.
        assertTrue(user.check(params, null).swapped);
        params.maxAge = 1;
        assertFalse(user.check(params, null).swapped);
    }

    @Test
    void retrieveDateGivesTheLastSimChange() throws Exception {
        SimSwapUserClient user = new SimSwapClient(settings).forUser(new Types.UserIdentifier.PhoneIdentifier(OTHER));
        Instant changed = Instant.parse(user.retrieveDate(new SimSwapUserClient.SimSwapRetrieveDateParams(), null).latestSimChange);
        // OTHER's change is 30 days before server start. toDays truncates, so the seconds the test
        // takes still give 30.
        assertEquals(30, Duration.between(changed, Instant.now()).toDays());
    }

    @Test
    @Timeout(20)
    void consentUnlocksTheBackchannelSession() throws Exception {
        SimSwapUserClient user = new SimSwapClient(settings).forUser(new Types.UserIdentifier.PhoneIdentifier(MUST_CONSENT));
        assertTrue(user.requiresConsent);
        SimSwapUserClient.SimSwapCheckParams params = new SimSwapUserClient.SimSwapCheckParams();
        // Before consent, StandInServer answers the backchannel token request with
        // authorization_pending, and the client is expected to surface that in its exception
        // message.
        assertFails("authorization_pending", () -> user.check(params, null));

        // Fetching the URL clears the pending request and sets needsConsent to false for this
        // subscriber. That change lasts for the rest of the class run, so a later forUser for
        // MUST_CONSENT would not need consent.
        fetch(user.getConsentUrl());
        user.pollAndWaitForSession();

        // maxAge is left unset. StandInServer looks back 240 hours when the request has no maxAge,
        // and this SIM changed 2 days ago, so the answer is true.
        assertTrue(user.check(params, null).swapped);
    }

    @Test
    void networkIdForANumberWrittenWithSpacesAndDashes() throws Exception {
        // "310260" is DEVICE's networkId in data.json, reached only if the spaced and dashed form
        // is normalised to "+14155552671".
        assertEquals("310260", new TelcoFinderClient(settings).networkIdForNumber("+1 415-555-2671", null).networkId);
    }

    @Test
    void lookupGivesTheOperatorAndLinks() throws Exception {
        TelcoFinderClient client = new TelcoFinderClient(settings);

        // The number is written without "+", yet the expected subject is "tel:+14155550142", so
        // the client must add the plus.
        TelcoFinderClient.TelcoFinderSearchResponse byNumber = client.lookupNumber("1 415 555 0142", null);
        assertEquals("tel:" + OTHER, byNumber.subject);
        assertEquals("east-telecom", byNumber.properties.operatorId);
        // StandInServer builds the link from the request's Host header, which the Java HttpClient
        // sends as localhost:PORT, so it equals baseUrl.
        assertEquals(baseUrl, byNumber.links.get(0).href);

        // The port ":5060" is dropped by StandInServer before the address is matched against the
        // CIDR ranges.
        assertEquals("west-mobile", client.lookupIp("203.0.113.7:5060", null).properties.operatorId);
    }

    @Test
    void glideClientSessionsServeTheStrategy() throws Exception {
        GlideClient glide = new GlideClient(settings);
        // A requested scope comes back as a one-element list. Without one, StandInServer grants
        // telco-finder.
        assertEquals(List.of("sim-swap"), glide.createSession("sim-swap").getScopes());
        assertEquals(List.of("telco-finder"), glide.createSession().getScopes());
        // Tokens last 3600 s, which is 3,600,000 ms from issue; the 3,000,000 ms bound leaves 600
        // s of slack.
        assertTrue(glide.createSessionAsync().get().getExpiresAt() > System.currentTimeMillis() + 3_000_000);

        // Without a secret of its own, the telco finder can only be served by the strategy.
        Types.GlideSdkSettings noSecret = newSettings();
        noSecret.setClientSecret(null);
        TelcoFinderClient client = new TelcoFinderClient(noSecret, true, new PerRequestStrategy(glide));
        assertEquals("310260", client.networkIdForNumber(DEVICE, null).networkId);
    }

    @Test
    void sessionChoice() throws Exception {
        Types.ApiConfig conf = new Types.ApiConfig();
        // The token was never issued, so StandInServer rejects it with 401. Its expiry is an hour
        // away, so nothing prompts a new session first.
        conf.setSession(new Types.Session("never-issued", System.currentTimeMillis() + 3_600_000, List.of("telco-finder")));
        assertFails("[GlideClient] Failed to resolve network id", () -> new TelcoFinderClient(settings).networkIdForNumber(DEVICE, conf));

        // A cached token with more than 60 s left is reused: the refused secret is never sent again.
        Types.GlideSdkSettings s = newSettings();
        TelcoFinderClient client = new TelcoFinderClient(s);
        client.networkIdForNumber(DEVICE, null);
        // The same settings object is changed, so only a fresh session request would send the
        // wrong secret.
        s.setClientSecret("wrong");
        assertEquals("310260", client.networkIdForNumber(DEVICE, null).networkId);

        // One with 60 s left is replaced.
        standIn.tokenSeconds = 60;
        try {
            Types.GlideSdkSettings shortLived = newSettings();
            TelcoFinderClient shortClient = new TelcoFinderClient(shortLived);
            shortClient.networkIdForNumber(DEVICE, null);
            shortLived.setClientSecret("wrong");
            // The second call fails, so a token with 60 s or less left is replaced rather than
            // reused, and the replacement request carries the wrong secret.
            assertFails("Failed to generate new session", () -> shortClient.networkIdForNumber(DEVICE, null));
        } finally {
            standIn.tokenSeconds = 3600;
        }
    }

    @Test
    void errorPaths() throws Exception {
        // Credentials are set but no base URL, so every call below stops at the URL check.
        Types.GlideSdkSettings unset = new Types.GlideSdkSettings();
        unset.setClientId("test-client");
        unset.setClientSecret("test-secret");
        assertFails("[GlideClient] internal.authBaseUrl is unset",
            () -> new NumberVerifyClient(unset).getAuthUrl(new NumberVerifyClient.NumberVerifyAuthUrlInput()));
        assertFails("[GlideClient] internal.authBaseUrl is unset", () -> new GlideClient(unset).createSession());
        assertFails("[GlideClient] internal.apiBaseUrl is unset", () -> new TelcoFinderClient(unset).lookupIp("203.0.113.7", null));

        Types.GlideSdkSettings noSecret = newSettings();
        noSecret.setClientSecret(null);
        // The failure is expected from forUser itself, before any check call, so the SIM swap user
        // client must request its session when it is created.
        assertFails("[GlideClient] Client credentials are required to generate a new session",
            () -> new SimSwapClient(noSecret).forUser(new Types.UserIdentifier.PhoneIdentifier(DEVICE)));

        assertFails("[GlideClient] Code is required to start a session",
            () -> new NumberVerifyClient(settings).forUser(new NumberVerifyClient.NumberVerifyClientForParams(null, DEVICE)));
        // An IP identifier is accepted when the user client is created; only check, which needs a
        // phone number, fails.
        SimSwapUserClient byIp = new SimSwapClient(settings).forUser(new Types.UserIdentifier.IpIdentifier("203.0.113.7"));
        assertFails("[GlideClient] phone number not provided", () -> byIp.check(new SimSwapUserClient.SimSwapCheckParams(), null));

        // This number is not in data.json. The server answers 404, and the expected message names
        // the number.
        assertFails("[GlideClient] Network ID not found for number +19995550000",
            () -> new TelcoFinderClient(settings).networkIdForNumber("+19995550000", null));

        Types.GlideSdkSettings wrongSecret = newSettings();
        wrongSecret.setClientSecret("wrong");
        // StandInServer compares the whole Basic header, so a wrong secret gets 401
        // invalid_client, and createSession includes that body in its message.
        assertFails("[GlideClient] Failed to generate new session", () -> new GlideClient(wrongSecret).createSession());
    }
}
