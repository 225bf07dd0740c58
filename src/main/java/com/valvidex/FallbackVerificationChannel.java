/*
 * Lists the fallback verification channels, each carrying a string value identical to its constant
 * name.
 */
package com.valvidex;

public enum FallbackVerificationChannel {
    SMS("SMS"),
    EMAIL("EMAIL");

    private final String value;

    FallbackVerificationChannel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
