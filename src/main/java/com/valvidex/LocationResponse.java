/*
 * Holds the location verification result as a string, with no check on which values are allowed.
 */
package com.valvidex;

public class LocationResponse {

    String verificationResult;

    public String getVerificationResult() {
        return verificationResult;
    }

    public void setVerificationResult(String verificationResult) {
        this.verificationResult = verificationResult;
    }
}
