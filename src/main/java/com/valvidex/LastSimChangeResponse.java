/*
 * Holds the last SIM change value as an unparsed string rather than a date type.
 */
package com.valvidex;

public class LastSimChangeResponse {
    String lastSimChange;

    public String getLastSimChange() { return lastSimChange; }

    public void setLastSimChange(String lastSimChange) {
        this.lastSimChange = lastSimChange;
    }
}
