/*
 * Holds the requested scopes and a login hint shared by authorization settings, which AuthConfig
 * extends with a session type.
 */
package com.valvidex;

import java.util.List;

public class BaseAuthConfig {

    /**
     * The list is stored and returned by reference, not copied.
     */
    List<String> scopes;
    String loginHint;

    public List<String> getScopes() {
        return scopes;
    }

    public String getLoginHint() {
        return loginHint;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    public void setLoginHint(String loginHint) {
        this.loginHint = loginHint;
    }
}
