/*
 * Holds the device phone number returned by a phone number lookup, as a plain string.
 */
package com.valvidex;

public class GetPhoneNumberResponse {
    String devicePhoneNumber;

    public String getDevicePhoneNumber() {
        return devicePhoneNumber;
    }

    public void setDevicePhoneNumber(String devicePhoneNumber) {
        this.devicePhoneNumber = devicePhoneNumber;
    }
}
