/*
 * Resolves a phone number to a network id, or looks up the operator for a phone number or IP
 * address, by POSTing JSON to telco-finder endpoints under the internal API base URL with a bearer
 * token. Each call first gets a token from getSession, which tries these sources in order: the
 * session in the ApiConfig, the SessionStrategy when autoSession is on, the cached session field,
 * and finally a fresh client-credentials token. Non-200 responses become RuntimeExceptions, and a
 * 404 gets a message naming the number or subject.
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
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TelcoFinderClient {
  private final Types.GlideSdkSettings settings;
  /**
   * Holds the last token from generateNewSession so that getSession can reuse it. It is null until
   * the first fetch and is written only there.
   */
  private Types.Session session = null;
  
  /**
   * Takes effect only together with a non-null sessionStrategy, because getSession checks both.
   */
  private final boolean autoSession;
  private final SessionStrategy sessionStrategy;

  /**
   * This constructor turns auto sessions off, so tokens come from the ApiConfig or from client
   * credentials.
   */
  public TelcoFinderClient(Types.GlideSdkSettings settings) {
    this(settings, false, null);
  }

  public TelcoFinderClient(Types.GlideSdkSettings settings, boolean autoSession, SessionStrategy sessionStrategy) {
    this.settings = settings;
    this.autoSession = autoSession;
    this.sessionStrategy = sessionStrategy;
  }
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Only networkId is mapped, so with ObjectMapper's default settings any other field in the reply
   * makes readValue throw.
   */
  public static class TelcoFinderNetworkIdResponse {
    public String networkId;
  }

  public static class TelcoFinderSearchResponse {
    public String subject;
    public Properties properties;
    public List<Link> links;

    public static class Properties {
      public String operatorId;
    }

    public static class Link {
      public String rel;
      public String href;
    }
  }

  /**
   * A null conf is replaced by an empty ApiConfig so that getSession can still call
   * conf.getSession(). The base URL is checked before getSession, so no token is requested when
   * the URL is unset.
   */
  public TelcoFinderNetworkIdResponse networkIdForNumber(String phoneNumber, Types.ApiConfig conf) throws Exception {
    if (conf == null) conf = new Types.ApiConfig();
    if (settings.getInternal().getApiBaseUrl() == null) throw new IllegalStateException("[GlideClient] internal.apiBaseUrl is unset");
    Types.Session session = getSession(conf);

    HttpClient client = HttpClient.newHttpClient();
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(settings.getInternal().getApiBaseUrl() + "/telco-finder/v1/resolve-network-id"))
        .header("Content-Type", "application/json")
        .header("Authorization", "Bearer " + session.getAccessToken())
        .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(
            Collections.singletonMap("phoneNumber", Utils.formatPhoneNumber(phoneNumber)))))
        .build();

    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      if (response.statusCode() == 404) {
        // The message uses the raw input number, not the formatted one that was sent.
        throw new RuntimeException("[GlideClient] Network ID not found for number " + phoneNumber);
      } else {
        throw new RuntimeException("[GlideClient] Failed to resolve network id: " + response.body());
      }
    }

    return objectMapper.readValue(response.body(), TelcoFinderNetworkIdResponse.class);
  }

  public TelcoFinderSearchResponse lookupIp(String ip, Types.ApiConfig conf) throws Exception {
    return lookup("ipport:" + ip, conf);
  }

  /**
   * The number is formatted first and then prefixed with "tel:".
   */
  public TelcoFinderSearchResponse lookupNumber(String phoneNumber, Types.ApiConfig conf) throws Exception {
    return lookup("tel:" + Utils.formatPhoneNumber(phoneNumber), conf);
  }

  /**
   * Shared by both lookups. The prefixed subject is sent as {"resource": subject}.
   */
  private TelcoFinderSearchResponse lookup(String subject, Types.ApiConfig conf) throws Exception {
    if (conf == null) conf = new Types.ApiConfig();
    if (settings.getInternal().getApiBaseUrl() == null) throw new IllegalStateException("[GlideClient] internal.apiBaseUrl is unset");
    Types.Session session = getSession(conf);

    HttpClient client = HttpClient.newHttpClient();
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(settings.getInternal().getApiBaseUrl() + "/telco-finder/v1/search"))
        .header("Content-Type", "application/json")
        .header("Authorization", "Bearer " + session.getAccessToken())
        .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(
            Collections.singletonMap("resource", subject))))
        .build();

    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      if (response.statusCode() == 404) {
        throw new RuntimeException("[GlideClient] Lookup failed for subject " + subject);
      } else {
        throw new RuntimeException("[GlideClient] Failed to lookup telco: " + response.body());
      }
    }

    return objectMapper.readValue(response.body(), TelcoFinderSearchResponse.class);
  }

  /**
   * A per-call session always wins, even over the strategy. The strategy is asked for the
   * "telco-finder" scope.
   */
  private Types.Session getSession(Types.ApiConfig conf) throws Exception {
    if (conf.getSession() != null) {
      return conf.getSession();
    }

    if (autoSession && sessionStrategy != null) {
      return sessionStrategy.getSession("telco-finder");
    }

    // The 60000 ms margin treats a token as stale a minute before it expires. For example, a token
    // expiring 30 s from now triggers a new fetch. The scope must end with "telco-finder".
    if (session != null && session.getExpiresAt() > System.currentTimeMillis() + 60000 && 
        session.getScopes().stream().anyMatch(s -> s.endsWith("telco-finder"))) {
      return session;
    }

    return generateNewSession();
  }

  /**
   * The client id and secret are joined with ":", UTF-8 encoded and Base64 encoded for Basic auth.
   * The token is requested with scope telco-finder.
   */
  private Types.Session generateNewSession() throws Exception {
    if (settings.getClientId() == null || settings.getClientSecret() == null) {
      throw new IllegalStateException("[GlideClient] Client credentials are required to generate a new session");
    }

    HttpClient client = HttpClient.newHttpClient();
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(settings.getInternal().getAuthBaseUrl() + "/oauth2/token"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((settings.getClientId() + ":" + settings.getClientSecret()).getBytes(StandardCharsets.UTF_8)))
        .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&scope=telco-finder"))
        .build();

    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    if (response.statusCode() != 200) {
      throw new RuntimeException("Failed to generate new session: " + response.body());
    }

    // expires_in is read as seconds and converted to an absolute time in milliseconds, so 3600
    // gives now + 3,600,000. If expires_in or scope is missing from the reply, the unboxing or the
    // split throws. The scope string is split on single spaces.
    Map<String, Object> body = objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
    Types.Session newSession = new Types.Session(
        (String) body.get("access_token"),
        System.currentTimeMillis() + ((Integer) body.get("expires_in")) * 1000L,
        Arrays.asList(((String) body.get("scope")).split(" "))
    );

    // The token is cached so that later calls skip the token endpoint until it nears expiry.
    this.session = newSession;
    return newSession;
  }
}
