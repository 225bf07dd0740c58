/*
 * Defines how callers obtain sessions, either plain, scoped or async, and clear any cache an
 * implementation keeps.
 */
package com.valvidex.session;

import com.valvidex.Types;

import java.util.concurrent.CompletableFuture;

public interface SessionStrategy {
  Types.Session getSession() throws Exception;
  Types.Session getSession(String scope) throws Exception;
  CompletableFuture<Types.Session> getSessionAsync();
  void clearCache();
}
