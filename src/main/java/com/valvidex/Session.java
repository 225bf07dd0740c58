/*
 * Pairs an access token with the kind of flow that produced it, either CIBA or three-legged
 * OAuth2, and each kind carries a numeric code.
 */
package com.valvidex;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public enum SessionType {
        /**
         * The codes 0 and 1 are fixed per constant, so unlike ordinal() they stay the same if the
         * constants are reordered.
         */
        Ciba(0),
        ThreeLeggedOAuth2(1);

        public final int value;

        private SessionType(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }
    
    private String access_token;
    private SessionType session_type;

    /**
     * Stores both values as given, and a null token or type is accepted.
     */
    public Session(String access_token, SessionType session_type) {
        this.access_token = access_token;
        this.session_type = session_type;
    }

    public List<String> getScopes(){
        if (access_token != null && !access_token.isEmpty()) {
            return new ArrayList<>(); // Placeholder
        }
        return new ArrayList<>(); // Placeholder
    }

    public String getAccess_token() {
        return access_token;
    }

    public SessionType getSession_type() {
        return session_type;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setSession_type(SessionType session_type) {
        this.session_type = session_type;
    }
}
