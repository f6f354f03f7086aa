/*
 * Stand-in for the ad service's configuration: no ad configuration exists here, so every screen
 * gets id 0.
 */
package com.mivorio.dev872461.app1001551;

import android.content.Context;

public final class AdConfig {
    private AdConfig() {
    }

    public static int getConfigId(Context context) {
        return 0;
    }
}
