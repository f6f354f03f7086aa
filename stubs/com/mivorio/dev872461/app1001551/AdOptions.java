/*
 * Stand-in for the ad service's options: where in a screen an ad would go.
 */
package com.mivorio.dev872461.app1001551;

public final class AdOptions {
    private AdOptions() {
    }

    public enum AdPosition {
        BOTTOM
    }
}
