/*
 * Describes how a started verification proceeds: its type, an authorization URL to follow, and
 * whether verification has already succeeded.
 */
package com.valvidex;

public class StartVerificationResponseDto {
    VerificationType type;
    String authUrl;
    /**
     * A boxed Boolean, so null can mean no result was given, which is distinct from false.
     */
    Boolean verified;

    public VerificationType getType() {
        return type;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setType(VerificationType type) {
        this.type = type;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }
}
