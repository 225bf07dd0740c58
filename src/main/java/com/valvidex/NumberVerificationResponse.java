/*
 * Exposes whether a phone number was verified; the flag has no setter.
 */
package com.valvidex;

public class NumberVerificationResponse {
    /**
     * Stays false unless code outside this class assigns it.
     */
    boolean devicePhoneNumberVerified;

    public boolean isDevicePhoneNumberVerified() {
        return devicePhoneNumberVerified;
    }
}
