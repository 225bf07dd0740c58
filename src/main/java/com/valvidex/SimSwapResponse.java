/*
 * Holds whether a SIM swap was reported, as a single boolean that defaults to false.
 */
package com.valvidex;

public class SimSwapResponse {

    boolean swapped;

    public boolean isSwapped() {
        return swapped;
    }

    public void setSwapped(boolean swapped) {
        this.swapped = swapped;
    }
}
