/*
 * Names the kinds of device identifier and maps each one to the string key returned by getValue.
 */
package com.valvidex;

public enum DeviceIDType {

    IPV4("ipv4Address"), IPV6("ipv6Address"), PHONE_NUMBER("phoneNumber"), NAI("networkAccessIdentifier");

    private String value;

    private DeviceIDType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
