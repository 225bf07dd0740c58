/*
 * STAND-IN, not a real service: a small local replacement for the two servers that the SDK's
 * clients call, the auth server (authBaseUrl) and the operator-network API server (apiBaseUrl).
 * Sign-in is a plain stand-in: the device's number is taken from login_hint, in place of the
 * network recognising the device. Every answer is computed from data.json beside this file and
 * from the request.
 *
 * Run: mvn -q test-compile exec:java@standin [-Dexec.args="PORT [CLIENT_ID CLIENT_SECRET]"]
 */
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    private static final ObjectMapper json = new ObjectMapper();
    /** Hours that /sim-swap/check looks back when the request names no maxAge. */
    private static final long DEFAULT_MAX_AGE_HOURS = 240;

    /** What a code or a backchannel request grants once it is traded for a token. */
    private record Grant(String scope, String subject, String operator) {}

    private record Reply(int status, Object body, String location) {
        Reply(int status, Object body) {
            this(status, body, null);
        }
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    /** Lifetime of the tokens issued from now on, in seconds. */
    public int tokenSeconds = 3600;
    private final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final Map<String, Map<String, Object>> subscribers = new HashMap<>();
    private final List<Map<String, Object>> ipRanges;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> backchannelRequests = new ConcurrentHashMap<>();
    private final Set<String> awaitingConsent = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    public StandInServer(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        Map<String, List<Map<String, Object>>> data;
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            data = json.readValue(in, new TypeReference<Map<String, List<Map<String, Object>>>>() {});
        }
        data.get("subscribers").forEach(s -> subscribers.put((String) s.get("phoneNumber"), s));
        ipRanges = data.get("ipRanges");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String id = args.length > 2 ? args[1] : "demo-client";
        String secret = args.length > 2 ? args[2] : "demo-secret";
        StandInServer standIn = new StandInServer(port, id, secret);
        standIn.start();
        System.out.println("Stand-in auth and API server on http://localhost:" + standIn.port()
            + " (client id " + id + ", secret " + secret + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            reply = new Reply(500, Map.of("error", "server_error", "error_description", String.valueOf(e)));
        }
        byte[] bytes = reply.body() instanceof String
            ? ((String) reply.body()).getBytes(StandardCharsets.UTF_8)
            : json.writeValueAsBytes(reply.body());
        ex.getResponseHeaders().set("Content-Type",
            reply.body() instanceof String ? "text/plain; charset=utf-8" : "application/json");
        if (reply.location() != null) {
            ex.getResponseHeaders().set("Location", reply.location());
        }
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("GET") && path.equals("/oauth2/auth")) {
            return authorize(parseForm(ex.getRequestURI().getRawQuery()));
        }
        if (method.equals("GET") && path.equals("/oauth2/consent")) {
            return consent(parseForm(ex.getRequestURI().getRawQuery()));
        }
        if (method.equals("POST") && path.equals("/oauth2/token")) {
            return basicAuthOk(ex) ? token(parseForm(body)) : error(401, "invalid_client");
        }
        if (method.equals("POST") && path.equals("/oauth2/backchannel-authentication")) {
            return basicAuthOk(ex) ? backchannel(parseForm(body), baseUrl(ex)) : error(401, "invalid_client");
        }
        if (method.equals("POST") && (path.startsWith("/number-verification/")
            || path.startsWith("/sim-swap/") || path.startsWith("/telco-finder/v1/"))) {
            return api(ex, path, body);
        }
        return error(404, "not_found");
    }

    // ---- auth side ----

    private Reply authorize(Map<String, String> query) {
        if (!clientId.equals(query.get("client_id"))) {
            return error(400, "invalid_client");
        }
        String hint = query.getOrDefault("login_hint", "");
        Map<String, Object> subscriber = hint.startsWith("tel:") ? subscribers.get(hint.substring(4)) : null;
        if (subscriber == null) {
            return error(400, "unknown_device");
        }
        String scope = (query.getOrDefault("scope", "") + " " + query.getOrDefault("purpose", "")).trim();
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(scope, hint.substring(4), (String) subscriber.get("operatorId")));
        if ("true".equals(query.get("dev_print"))) {
            return new Reply(200, code);
        }
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null) {
            return error(400, "invalid_request");
        }
        String state = query.get("state");
        return new Reply(302, "", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
            + (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : ""));
    }

    private Reply token(Map<String, String> form) throws IOException {
        String grantType = form.getOrDefault("grant_type", "");
        switch (grantType) {
            case "client_credentials":
                // Without a scope the client gets the one API this flow serves.
                return new Reply(200, issue(new Grant(form.getOrDefault("scope", "telco-finder"), null, null)));
            case "authorization_code": {
                Grant grant = codes.remove(form.getOrDefault("code", ""));
                return grant != null ? new Reply(200, issue(grant)) : error(400, "invalid_grant");
            }
            case "urn:openid:params:grant-type:ciba": {
                String id = form.getOrDefault("auth_req_id", "");
                if (awaitingConsent.contains(id)) {
                    return error(400, "authorization_pending");
                }
                Grant grant = backchannelRequests.remove(id);
                return grant != null ? new Reply(200, issue(grant)) : error(400, "invalid_grant");
            }
            default:
                return error(400, "unsupported_grant_type");
        }
    }

    private Reply backchannel(Map<String, String> form, String baseUrl) {
        String hint = form.getOrDefault("login_hint", "");
        String scope = form.getOrDefault("scope", "");
        Map<String, Object> subscriber = null;
        Grant grant;
        if (hint.startsWith("tel:")) {
            subscriber = subscribers.get(hint.substring(4));
            grant = subscriber == null ? null
                : new Grant(scope, hint.substring(4), (String) subscriber.get("operatorId"));
        } else if (hint.startsWith("ipport:")) {
            String operator = operatorForIp(hint.substring(7));
            grant = operator == null ? null : new Grant(scope, null, operator);
        } else {
            return error(400, "invalid_request");
        }
        if (grant == null) {
            return error(400, "unknown_user_id");
        }
        String id = UUID.randomUUID().toString();
        backchannelRequests.put(id, grant);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("auth_req_id", id);
        reply.put("expires_in", 120);
        reply.put("interval", 5);
        if (subscriber != null && Boolean.TRUE.equals(subscriber.get("needsConsent"))) {
            awaitingConsent.add(id);
            reply.put("consentUrl", baseUrl + "/oauth2/consent?auth_req_id=" + id);
        }
        return new Reply(200, reply);
    }

    /** Fetching the consent URL stands in for the subscriber approving; it is asked only once. */
    private Reply consent(Map<String, String> query) {
        String id = query.getOrDefault("auth_req_id", "");
        if (!awaitingConsent.remove(id)) {
            return error(404, "unknown_request");
        }
        subscribers.get(backchannelRequests.get(id).subject()).put("needsConsent", false);
        return new Reply(200, "Consent granted");
    }

    private Map<String, Object> issue(Grant grant) throws IOException {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("scope", grant.scope());
        if (grant.subject() != null) {
            claims.put("sub", grant.subject());
        }
        if (grant.operator() != null) {
            claims.put("ext", Map.of("operator", grant.operator()));
        }
        claims.put("exp", Instant.now().getEpochSecond() + tokenSeconds);
        claims.put("jti", UUID.randomUUID().toString());
        Base64.Encoder b64 = Base64.getEncoder();
        // The segments use standard Base64 with padding, unlike the base64url without padding that
        // JWTs use. The header names no algorithm, and the third segment is a random string, not a
        // signature.
        String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(json.writeValueAsBytes(claims))
            + "." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, claims);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("token_type", "Bearer");
        reply.put("expires_in", tokenSeconds);
        reply.put("scope", grant.scope());
        return reply;
    }

    private boolean basicAuthOk(HttpExchange ex) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
            (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    // ---- API side ----

    private Reply api(HttpExchange ex, String path, String body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> claims = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (claims == null || ((Number) claims.get("exp")).longValue() < Instant.now().getEpochSecond()) {
            return error(401, "invalid_token");
        }
        String apiScope = path.split("/")[1];
        if (Arrays.stream(((String) claims.get("scope")).split(" ")).noneMatch(s -> s.endsWith(apiScope))) {
            return error(403, "insufficient_scope");
        }
        Map<String, Object> request = json.readValue(body, new TypeReference<Map<String, Object>>() {});
        String phoneNumber = (String) request.get("phoneNumber");
        Map<String, Object> subscriber = phoneNumber != null ? subscribers.get(phoneNumber) : null;
        switch (path) {
            case "/number-verification/verify":
                return new Reply(200, Map.of("devicePhoneNumberVerified", Objects.equals(phoneNumber, claims.get("sub"))));
            case "/sim-swap/check": {
                if (subscriber == null) {
                    return error(404, "not_found");
                }
                Object maxAge = request.get("maxAge");
                long hours = maxAge != null ? ((Number) maxAge).longValue() : DEFAULT_MAX_AGE_HOURS;
                return new Reply(200, Map.of("swapped",
                    simChange(subscriber).isAfter(Instant.now().minus(Duration.ofHours(hours)))));
            }
            case "/sim-swap/retrieve-date":
                return subscriber == null ? error(404, "not_found")
                    : new Reply(200, Map.of("latestSimChange", simChange(subscriber).toString()));
            case "/telco-finder/v1/resolve-network-id":
                return subscriber == null ? error(404, "not_found")
                    : new Reply(200, Map.of("networkId", subscriber.get("networkId")));
            case "/telco-finder/v1/search":
                return search((String) request.getOrDefault("resource", ""), baseUrl(ex));
            default:
                return error(404, "not_found");
        }
    }

    private Reply search(String resource, String baseUrl) {
        String operator = null;
        if (resource.startsWith("tel:") && subscribers.containsKey(resource.substring(4))) {
            operator = (String) subscribers.get(resource.substring(4)).get("operatorId");
        } else if (resource.startsWith("ipport:")) {
            operator = operatorForIp(resource.substring(7));
        }
        if (operator == null) {
            return error(404, "not_found");
        }
        // This stand-in is the issuer for every operator in its data.
        return new Reply(200, Map.of(
            "subject", resource,
            "properties", Map.of("operatorId", operator),
            "links", List.of(Map.of("rel", "http://openid.net/specs/connect/1.0/issuer", "href", baseUrl))));
    }

    private Instant simChange(Map<String, Object> subscriber) {
        return started.minus(Duration.parse((String) subscriber.get("simChangedAgo")));
    }

    /** An IPv4 address, with or without ":port", matched against the CIDR ranges of the data. */
    private String operatorForIp(String addressAndPort) {
        try {
            long address = ipv4(addressAndPort.split(":")[0]);
            for (Map<String, Object> range : ipRanges) {
                String[] cidr = ((String) range.get("cidr")).split("/");
                long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(cidr[1]))) & 0xFFFFFFFFL;
                if ((address & mask) == (ipv4(cidr[0]) & mask)) {
                    return (String) range.get("operatorId");
                }
            }
        } catch (NumberFormatException e) {
            // not an IPv4 address: no operator
        }
        return null;
    }

    private static long ipv4(String address) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) {
            throw new NumberFormatException(address);
        }
        long value = 0;
        for (String part : parts) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    private static String baseUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Reply error(int status, String code) {
        return new Reply(status, Map.of("error", code));
    }
}
