/*
 * Supplies sessions with no caching: every call, plain, scoped or async, asks the GlideClient to
 * create a new session, which is why clearCache has nothing to do.
 */
package com.valvidex.session;

import com.valvidex.GlideClient;
import com.valvidex.Types;

import java.util.concurrent.CompletableFuture;

public class PerRequestStrategy implements SessionStrategy {
  private final GlideClient client;

  public PerRequestStrategy(GlideClient client) {
    this.client = client;
  }

  @Override
  public Types.Session getSession() throws Exception {
    return client.createSession();
  }

  @Override
  public Types.Session getSession(String scope) throws Exception {
    return client.createSession(scope);
  }

  @Override
  public CompletableFuture<Types.Session> getSessionAsync() {
    return client.createSessionAsync();
  }

  @Override
  public void clearCache() {
    // No cache to clear
  }
}
