/*
 * Extends the base scopes and login hint settings with the session type a login flow should
 * produce.
 */
package com.valvidex;

public class AuthConfig extends BaseAuthConfig {

    Session.SessionType provider;

    public Session.SessionType getProvider() { return provider; }

    public void setProvider(Session.SessionType provider) {
        this.provider = provider;
    }
}
