/*
 * Carries the outcome of an authentication step, which may be a session, a redirect URL, or both,
 * each held as an Optional that may be empty.
 */
package com.valvidex;

import java.util.Optional;

public class AuthenticationResponse {
    Optional<Session> session;
    Optional<String> redirectUrl;

    /**
     * Null arguments become empty Optionals, so passing null for the session yields an empty
     * session; the setters skip this wrapping and store their argument as given.
     */
    public AuthenticationResponse(Session session, String redirectUrl) {
        this.session = Optional.ofNullable(session);
        this.redirectUrl = Optional.ofNullable(redirectUrl);
    }

    public Optional<Session> getSession() { return session; }

    public Optional<String> getRedirectUrl() {
        return redirectUrl;
    }

    public void setSession(Optional<Session> session) { this.session = session; }

    public void setRedirectUrl(Optional<String> redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
