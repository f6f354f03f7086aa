/*
 * Stand-in for the ad service's manager: the screens hand it their ad layout, and no ad is
 * fetched or shown, so the layout stays empty.
 */
package com.mivorio.dev872461.app1001551;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdOptions.AdPosition.BOTTOM);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdOptions.AdPosition position) {
    }

    public static void onRestart() {
    }
}
